package gov.velvetro.eag.sim.repository.image;

import gov.velvetro.eag.sim.pixel.LookupTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.PriorityQueue;

import org.freehep.util.io.BitInputStream;

/**
 * Builds a Huffman code from symbol frequencies, serializes the tree shape, and rebuilds the tree
 * from that serialization.
 */
public class HuffmanTree {

	HuffmanNode root;
	
	private static int[] bitMasks;
	/**
	 * Symbols are limited to 2^16 = 65536. bitMasks covers bits 0 to 16, so leaf values need at
	 * most 17 bits.
	 */
	private static final int nBitsPutMax = 16;
	static {
		bitMasks = new int[17];
		for (int iBit=0;iBit<17;iBit++){
			bitMasks[iBit] = 1 << iBit;
		}
	}
	
	public HuffmanTree(int frequencies[]) {
		init(frequencies);
	}

	private void init(int[] frequencies) {
		if (frequencies.length > Math.pow(2,(double)nBitsPutMax))
			throw new IllegalArgumentException("frequencies is too long:  frequencies.length="+frequencies.length+" must be <= "+Math.pow(2, (double)nBitsPutMax));
		final int length = frequencies.length;
		PriorityQueue<HuffmanNode> nodes = new PriorityQueue<HuffmanNode>(length);
		// make nodes
		for (int value=0;value<length;value++) {
			int weight = frequencies[value];
			// don't bother with zero-length encodings
			if (frequencies[value] > 0) {
				nodes.add(new HuffmanNode(weight,value));
			}
		}
		// Repeatedly merges the two lightest nodes until a single node remains.
		while (nodes.size() > 1) {
			HuffmanNode left = nodes.poll();
			HuffmanNode right = nodes.poll();
			HuffmanNode node = new HuffmanNode(left, right);
			nodes.add(node);
		}
		// root is null when all frequencies are zero. A single nonzero symbol gives a leaf root
		// whose code is empty, so it is encoded with no bits.
		root = nodes.poll();
	}

	/**
	 * read in a Huffman tree from a List<Boolean> from a previous Huffman tree
	 * it will be reconstructed
	 * @param encoding
	 */
	public HuffmanTree(ArrayList<Boolean> encoding) {
		// read number of bits in the encoding
		final int nBitsEncoding = getBits(encoding,0,6);
		ArrayList<HuffmanNode> nodes = new ArrayList<HuffmanNode>();
		int index=6;
		
		while (index<encoding.size()) {
			
			boolean hasValue = encoding.get(index++);
			HuffmanNode node;
			if (hasValue) {
				int value = getBits(encoding,index,nBitsEncoding);
				index += nBitsEncoding;
				node = new HuffmanNode(0, value);
			}
			else {
				node = null;
			}
			nodes.add(node);
		}
		root = null;
		while (nodes.size() > 1) {
			int index1 = 0;
			// Stopping at size-2 keeps index1+2 inside the list.
			while (index1 < nodes.size()-2) {
				HuffmanNode indexNode = nodes.get(index1);
				/* 
				 *  An encoding with value (node) null indicates a node branches, rather than 
				 *  terminates, the tree.  If value is not null, then it terminates the tree.
				 *  So, the nodes ArrayList is parsed until a branch node is found followed by two 
				 *  non-null nodes.   The two nodes are combined into one node
				 *  which then replaces the branch marker and the two nodes in the ArrayList.  This is repeated until
				 *  there is only one node.
				 */
				if (indexNode == null && nodes.get(index1+1) != null && nodes.get(index1+2) != null) {
					HuffmanNode node1 = nodes.remove(index1+1);
					HuffmanNode node2 = nodes.remove(index1+1);
					HuffmanNode node = new HuffmanNode(node1, node2);
					nodes.remove(index1);
					nodes.add(index1, node);
					index1 -=1;
				}
				else {
					index1 +=1;
				}
			}
		}
		root = nodes.get(0);
	}
	
	/**
	 * Frequencies are indexed by the compressed value, so every compressed value must be
	 * non-negative. The array has cMax+1 entries.
	 */
	public HuffmanTree(LookupTable lookupTable,double[][] pix) {
		int cMin=Integer.MAX_VALUE;
		int cMax=Integer.MIN_VALUE;
		for (int row=0;row<pix.length;row++) {
			for (int col=0;col<pix[0].length;col++) {
				final double value = pix[row][col];
				int compressed = lookupTable.compress(value);
				cMin = Math.min(cMin, compressed);
				cMax = Math.max(cMax, compressed);
			}
		}
		if (cMin<0) { 
			throw new Error("cMin="+cMin);
		}
		final int frequencies[] = new int[cMax+1];
		for (int row=0;row<pix.length;row++) {
			for (int col=0;col<pix[0].length;col++) {
				final double value = pix[row][col];
				int compressed = lookupTable.compress(value);
				frequencies[compressed] += 1;
			}
		}
		init(frequencies);
	}

	/**
	 * Reads nBitsEncoding bits, most significant first.
	 */
	private int getBits(ArrayList<Boolean> encoding,int index,int nBitsEncoding) {
		int retval=0;
		for (int i=index;i<(index+nBitsEncoding);i++) {
			retval <<= 1;
			if (encoding.get(i)) retval += 1;
		}
		return retval;
	}

	/**
	 * Bit 1 goes right and bit 0 goes left. A leaf root consumes no bits.
	 */
	public int getValue(BitInputStream bitInputStream) {
		HuffmanNode current = root;
		while (current.left != null || current.right != null) {
			boolean bit;
			try {
				bit = bitInputStream.readBitFlag();
			} catch (IOException e) {
				throw new Error(e);
			}
			if (bit) {
				current = current.right;
			}
			else {
				current = current.left;
			}
		}
		return current.value;
	}

	public HashMap<Integer, String> getMap() {
		HashMap<Integer, String> map = new HashMap<Integer,String>();
		return getMap(map,root,"");
	}

	/**
	 * recursively get HuffmanMap by exploring branches of the HuffmanTree
	 * @param map the HashMap to add to
	 * @param head the node to start with
	 * @param code  the String to add ('0' for left branch, '1' for right branch)
	 * @return
	 */
	private HashMap<Integer, String> getMap(HashMap<Integer, String> map,HuffmanNode head, String code) {
		if (head.left == null && head.right == null) {
			map.put(head.value, code);	
		}
		else {
			getMap(map,head.left,code+"0");
			getMap(map,head.right,code+"1");
		}
		return map;
	}
	
	/**
	 * The width is the longest binary length of any leaf value plus one; for example, a largest
	 * value of 5 ("101") gives 4. It must fit the 6-bit field.
	 */
	public int getNBitsEncoding() {
		HashMap<Integer, String> map = this.getMap();
		int nBitsEncoding = 0;
		for (int value : map.keySet()) {
			nBitsEncoding = Math.max(nBitsEncoding, Integer.toBinaryString(value).length()+1);
		}
		return nBitsEncoding;
	}

	/**
	 * return List which is an array of boolean which can be used to reconstruct
	 * a Huffman tree
	 * @return
	 */
	public ArrayList<Boolean> getEncoding() {
		int nBitsEncoding = getNBitsEncoding();
		ArrayList<Boolean> encoding = new ArrayList<Boolean>();
		putBits(encoding,nBitsEncoding,6);
		getEncoding(encoding,root,nBitsEncoding);
		return encoding;
	}

	private void putBits(ArrayList<Boolean> encoding,int value,int nBitsEncoding) {
		// write the bits of value from the most significant one down to the
		// Least Significant Bit
		for (int iBit=nBitsEncoding-1;iBit>=0;iBit--) {
			// The width is at most 17 here, since bitMasks has only indices 0 to 16.
			boolean bitOn = ((value & bitMasks[iBit]) != 0);
			encoding.add(bitOn);
		}
	}
	
	private void getEncoding(ArrayList<Boolean> encoding,HuffmanNode node,int nBitsEncoding) {
		if (node.left==null && node.right==null) {
			encoding.add(true);
			putBits(encoding,node.value,nBitsEncoding);
		}
		else {
			encoding.add(false);
			getEncoding(encoding,node.left,nBitsEncoding);
			getEncoding(encoding,node.right,nBitsEncoding);
		}
	}
	
}
