/*
 * Holds a Huffman tree node: a leaf carries a value and its count as weight, while an inner node
 * joins two children and sums their weights. compareTo orders nodes by weight for a priority
 * queue.
 */
package gov.velvetro.eag.sim.repository.image;

/** 
 * A node in a Huffman lookup table
 */
public class  HuffmanNode implements Comparable<HuffmanNode>{
	int weight;
	int value;  
	HuffmanNode left;
	HuffmanNode right;
	
	public HuffmanNode(int weight,int value) {
		this.weight = weight;
		this.value = value;
		left = null;
		right = null;
	}

	public HuffmanNode(HuffmanNode left,HuffmanNode right) {
		this.weight = left.weight + right.weight;
		this.value = 0;
		this.left = left;
		this.right = right;
	}

	@Override
	public int compareTo(HuffmanNode that) {
		// order by weight; equal weights are never reported as equal
		int thatWeight = that.weight;
		HuffmanNode thatLeft = that.left;
		// With equal weights, a leaf of value 0 sorts after the other node, and every other case
		// returns -1, so compareTo never returns 0.
		if (this.weight == thatWeight) {
			if (this.value == 0 && this.right == null) {
				return 1;
			}
			else if (this.value == 0 && thatLeft == null) {
				return -1;
			}
		}
		return this.weight > thatWeight ? 1 : -1;
	}
	
	@Override
	public String toString() {
		String retval = String.format("weight="+weight+" value="+value);
		return retval;
	}
	
	

}
