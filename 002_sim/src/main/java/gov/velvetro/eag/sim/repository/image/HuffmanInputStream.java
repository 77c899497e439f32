package gov.velvetro.eag.sim.repository.image;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.freehep.util.io.BitInputStream;

/**
 * Reads the layout HuffmanOutputStream writes: a 32-bit magic number, a 32-bit encoding length,
 * the tree encoding bits, then one code per value.
 */
public class HuffmanInputStream extends InputStream {

	BitInputStream bitInputStream;
	private InputStream inputStream;
	private HuffmanTree huffmanTree;

	public HuffmanInputStream(InputStream inputStream) throws IOException {
		this.inputStream = inputStream;
		bitInputStream = new BitInputStream(inputStream);
		
		// first read the magic number and make sure it is right
		int iMagic = this.readInteger();
		int huffmanMagic = ImageRepository.LosslessCompressionType.getHuffmanMagicNumber();
		if (iMagic != huffmanMagic) 
			throw new StreamCorruptedException("expected Huffman magic number="+huffmanMagic+" but read "+iMagic);

		readEncoding();
	}

	private void readEncoding() throws IOException {
		// first read size of the encoding
		int size = this.readInteger();
		ArrayList<Boolean> encoding = new ArrayList<Boolean>();
		for (int i=0;i<size;i++) {
			boolean bit = bitInputStream.readBitFlag();
			encoding.add(bit);
		}
		huffmanTree = new HuffmanTree(encoding);
		
	}
	
	/**
	 * Reads 32 bits, most significant first, matching HuffmanOutputStream.writeInteger.
	 */
	public int readInteger() throws IOException {
		int retval = 0;
		for (int i=0;i<32;i++) {
			retval <<= 1;
			boolean bit = bitInputStream.readBitFlag();
			if (bit) {
				retval += 1;
			}
		}
		return retval;
	}
	
	/** return the next Huffman-decoded value */
	@Override
	public int read() throws IOException {
		int retval = huffmanTree.getValue(bitInputStream);
		return retval;
	}

	@Override
	public void close() throws IOException {
		// BitInputStream's close is InputStream's no-op, so the wrapped stream is closed here.
		inputStream.close();
	}

}
