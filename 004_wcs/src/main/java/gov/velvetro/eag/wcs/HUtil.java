/*
 * Helpers for nom.tam FITS headers that detect CD or PC matrix keywords, strip the
 * world-coordinate keywords, and replace one keyword's value. Each helper walks the header with
 * its Cursor and compares upper-cased keys, so matching ignores letter case. TransformLinear uses
 * the two detectors to choose how it reads a header, and uses the other helpers to write one.
 */
package gov.velvetro.eag.wcs;

import java.util.ArrayList;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.util.Cursor;

public class HUtil {
	
	// EAGIDL ;header contains cd matrix info?
	public static boolean definedWithCdValues(Header header){
		Cursor iter = header.iterator();
		while (iter.hasNext()) {
			HeaderCard headerCard = (HeaderCard) iter.next();
			String key = headerCard.getKey().toUpperCase();
			if( "CD1_1".equals(key) ) return true;
			if( "CD1_2".equals(key) ) return true;
			if( "CD2_1".equals(key) ) return true;
			if( "CD2_2".equals(key) ) return true;
		}
		return false;	
	}

	// EAGIDL ;header contains pc matrix info?
	public static boolean definedWithPcValues(Header header){
		Cursor iter = header.iterator();
		while (iter.hasNext()) {
			HeaderCard headerCard = (HeaderCard) iter.next();
			String key = headerCard.getKey().toUpperCase();
			// Only the four PC matrix entries count.
			if( "PC1_1".equals(key) ) return true;
			if( "PC1_2".equals(key) ) return true;
			if( "PC2_1".equals(key) ) return true;
			if( "PC2_2".equals(key) ) return true;
		}
		return false;	
	}
	
	// EAGIDL ;erase rotation/scale and position info from header
	public static void eraseWcsInfo(Header header){
		// Keys are collected first and deleted only after the cursor is finished.
		ArrayList<String> keysToDelete = new ArrayList<String>();
		Cursor iter = header.iterator();
		while (iter.hasNext()) {
			HeaderCard headerCard = (HeaderCard) iter.next();
			// The upper-cased copy is used only for matching; the list keeps the key as the header
			// spells it, so deleteKey gets the exact name.
			String key = headerCard.getKey().toUpperCase();
			// startsWith matches whole families, so CDELT1, CDELT2, CRPIX1 and similar numbered
			// keys are all picked up.
			if( key.startsWith("CDELT") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CD1_1") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CD1_2") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CD2_1") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CD2_2") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("PC1_1") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("PC1_2") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("PC2_1") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("PC2_2") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CDELT") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CRPIX") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CRVAL") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CTYPE") ) keysToDelete.add(headerCard.getKey());
			if( key.startsWith("CROTA") ) keysToDelete.add(headerCard.getKey());
		}
		
		// avoid CME by deleting after iter
		for(String key : keysToDelete){
			header.deleteKey(key);
		}
	}
	
	// EAGIDL ;change keyword value in header
	public static void replaceKeywordValue(Header header, String key, double val, String comment){
		// The old card is deleted before the new one is added, so the key is never left with two
		// cards. The checked HeaderCardException is rethrown as an Error, so callers need no try
		// block.
		header.deleteKey(key);
		try {
			header.addValue(key, val, comment);
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
	}
	
	/**
	 * Same delete-then-add as the double version, here for string values.
	 */
	public static void replaceKeywordValue(Header header, String key, String val, String comment){
		header.deleteKey(key);
		try {
			header.addValue(key, val, comment);
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
	}
	
	public static void replaceKeywordValue(Header header, String key, int val, String comment){
		header.deleteKey(key);
		try {
			header.addValue(key, val, comment);
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
	}
	
	public static void replaceKeywordValue(Header header, String key, boolean val, String comment){
		header.deleteKey(key);
		try {
			header.addValue(key, val, comment);
		} catch (HeaderCardException e) {
			throw new Error(e);
		}
	}
	
}
