package gov.velvetro.eag.sim.repository.image;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Iterator;

import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.TableHDU;

import uk.ac.starlink.table.ColumnInfo;
import uk.ac.starlink.table.DefaultValueInfo;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.RandomStarTable;

/**
 * A StarTable over a FITS table HDU. Scalar cells come boxed (D Double, E Float, K Long,
 * J Integer). The HDU's own header keywords, less those that describe the table layout, become
 * table parameters, as FitsTableSerializerEag writes them: strings stay strings, integers become
 * Integer (Long when too large), logicals Boolean, other numbers Double.
 */
public class FitsStarTableEag extends RandomStarTable {
	/** Keywords that lay out an HDU or check its bytes: they are not table parameters. */
	static final String LAYOUT_KEYS =
		"SIMPLE|XTENSION|EXTEND|BITPIX|NAXIS\\d*|PCOUNT|GCOUNT|BZERO|BSCALE|TFIELDS|THEAP|END|CHECKSUM|DATASUM|"
		+ "T(TYPE|FORM|UNIT|DIM|NULL|SCAL|ZERO|DISP|COMM|UCD|UTYP)\\d+";

	private final Object[] columns;
	private final ColumnInfo[] columnInfos;
	private final long rowCount;

	public FitsStarTableEag(TableHDU hdu) {
		rowCount = hdu.getNRows();
		columns = new Object[hdu.getNCols()];
		columnInfos = new ColumnInfo[columns.length];
		try {
			for (int col = 0; col < columns.length; col++) {
				columns[col] = hdu.getColumn(col);
				Class<?> type = columns[col].getClass().getComponentType();
				if (type.isPrimitive()) {
					type = Array.get(Array.newInstance(type, 1), 0).getClass();
				}
				columnInfos[col] = new ColumnInfo(hdu.getColumnName(col), type, hdu.getColumnMeta(col, "TCOMM"));
				columnInfos[col].setUnitString(hdu.getColumnMeta(col, "TUNIT"));
			}
		} catch (FitsException e) {
			throw new Error(e);
		}
		Header header = hdu.getHeader();
		for (Iterator<?> it = header.iterator(); it.hasNext();) {
			HeaderCard card = (HeaderCard) it.next();
			String key = card.getKey();
			if (!card.isKeyValuePair() || key.matches(LAYOUT_KEYS)) {
				continue;
			}
			String value = card.getValue();
			Object object;
			if (card.isStringValue()) {
				object = value;
			} else if (value.equals("T") || value.equals("F")) {
				object = Boolean.valueOf(value.equals("T"));
			} else if (value.matches("[-+]?\\d+")) {
				long number = Long.parseLong(value);
				object = number == (int) number ? (Object) Integer.valueOf((int) number) : (Object) Long.valueOf(number);
			} else {
				object = Double.valueOf(value.replace('D', 'E'));
			}
			setParameter(new DescribedValue(new DefaultValueInfo(key, object.getClass(), card.getComment()), object));
		}
	}

	public long getRowCount() {
		return rowCount;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public ColumnInfo getColumnInfo(int icol) {
		return columnInfos[icol];
	}

	public Object getCell(long irow, int icol) throws IOException {
		return Array.get(columns[icol], (int) irow);
	}
}
