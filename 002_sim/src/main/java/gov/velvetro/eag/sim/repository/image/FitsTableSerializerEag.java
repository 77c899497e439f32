package gov.velvetro.eag.sim.repository.image;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nom.tam.util.BufferedFile;

import uk.ac.starlink.fits.CardFactory;
import uk.ac.starlink.fits.CardImage;
import uk.ac.starlink.fits.FitsTableSerializer;
import uk.ac.starlink.fits.FitsTableWriter;
import uk.ac.starlink.table.DescribedValue;
import uk.ac.starlink.table.StarTable;

/**
 * Writes a StarTable as a FITS BINTABLE extension, its parameters as header keywords, so that
 * FitsStarTableEag reads them back (names upper-cased, cut to 8 characters); parameters named like
 * layout keywords are left out. The columns are laid out by STIL's FITS serializer.
 */
public class FitsTableSerializerEag {
	private final StarTable table;
	private final FitsTableSerializer serializer;

	public FitsTableSerializerEag(StarTable table) throws IOException {
		this.table = table;
		serializer = new FitsTableWriter().createSerializer(table);
	}

	public void writeHeader(BufferedFile bf) throws IOException {
		List<CardImage> cards = new ArrayList<CardImage>(Arrays.asList(serializer.getHeader()));
		CardFactory factory = CardFactory.DEFAULT;
		for (Object object : table.getParameters()) {
			DescribedValue parameter = (DescribedValue) object;
			// FITS keywords are upper case and at most 8 characters: xAxisLabel is written XAXISLAB
			String key = parameter.getInfo().getName().toUpperCase();
			key = key.substring(0, Math.min(8, key.length()));
			String comment = parameter.getInfo().getDescription();
			Object value = parameter.getValue();
			if (key.matches(FitsStarTableEag.LAYOUT_KEYS)) {
				continue;
			}
			if (value instanceof Integer || value instanceof Long || value instanceof Short) {
				cards.add(factory.createIntegerCard(key, ((Number) value).longValue(), comment));
			} else if (value instanceof Number) {
				cards.add(factory.createRealCard(key, ((Number) value).doubleValue(), comment));
			} else if (value instanceof Boolean) {
				cards.add(factory.createLogicalCard(key, (Boolean) value, comment));
			} else if (value != null) {
				cards.add(factory.createStringCard(key, value.toString(), comment));
			}
		}
		cards.add(CardFactory.END_CARD);
		for (CardImage card : cards) {
			bf.write(card.getBytes());
		}
		// pad the header to whole 2880-byte blocks of 36 cards
		for (int i = cards.size(); i % 36 != 0; i++) {
			bf.write(CardFactory.DEFAULT.createPlainCard("").getBytes());
		}
	}

	public void writeData(BufferedFile bf) throws IOException {
		serializer.writeData(bf);
	}
}
