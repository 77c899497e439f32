/*
 * Writes values as Huffman codes to a bit stream. The constructor first writes a 32-bit magic
 * number, then the tree's encoding length and bits, so that a reader can rebuild the tree before
 * encode emits a code for each value. Byte writes are unsupported, and close closes the bit
 * stream.
 */
package gov.velvetro.eag.sim.repository.image;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.freehep.util.io.BitOutputStream;

public class HuffmanOutputStream extends OutputStream {

	BitOutputStream bitOutputStream;
	HuffmanTree huffmanTree;
	HashMap<Integer, String> huffmanMap;
	ArrayList<Integer> integers;

	public HuffmanOutputStream(OutputStream outputStream,ImageRepository.LosslessCompressionType losslessCompressionType) throws IOException {
		bitOutputStream = new BitOutputStream(outputStream);
		this.huffmanTree = losslessCompressionType.getHuffmanTree();
		this.huffmanMap = huffmanTree.getMap();
		
		int iMagic = ImageRepository.LosslessCompressionType.getHuffmanMagicNumber();
		writeInteger(iMagic);
		
		writeEncoding();
	}

	private void writeEncoding() throws IOException {
		ArrayList<Boolean> encoding = huffmanTree.getEncoding();
		writeInteger(encoding.size());
		for (int i=0;i<encoding.size();i++) {
			bitOutputStream.writeBitFlag(encoding.get(i));
		}
	}

	public void writeInteger(int value) throws IOException {
		// Writes the 32 bits most significant first, so 5 gives 29 zeros followed by 1, 0, 1.
		for (int iBit=32;iBit>0;iBit--) {
			boolean bit = (value & (1 << (iBit-1))) != 0;
			bitOutputStream.writeBitFlag(bit);
		}
	}
	
	public void encode(long value) throws IOException {
		// The value must be a key of the map built from the tree, whose codes are strings of '0'
		// for a left branch and '1' for a right branch.
		String bits = huffmanMap.get((int) value);
		for (int iBit=0;iBit<bits.length();iBit++) {
			char c = bits.charAt(iBit);
			boolean bit = (c == '1');
			bitOutputStream.writeBitFlag(bit);
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void close() throws IOException {
		bitOutputStream.close();
	}
}
