/* Replacement for ZBar's Android binding (net.sourceforge.zbar), whose native library does not
 * load here: the scanner hands the Y800 frame on to ZXing core, limited to the enabled symbologies. */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * All symbologies start enabled. setConfig(symbol, Config.ENABLE, 1/0) turns one on or off, symbol
 * Symbol.NONE all of them; the other settings (densities) are left to ZXing.
 */
public class ImageScanner {

	/** ZBar symbol types and the ZXing formats they are read as, pairwise. */
	private static final int[] TYPES = { Symbol.EAN8, Symbol.UPCE, Symbol.UPCA, Symbol.EAN13, Symbol.I25,
			Symbol.DATABAR, Symbol.DATABAR_EXP, Symbol.CODABAR, Symbol.CODE39, Symbol.PDF417, Symbol.QRCODE,
			Symbol.CODE93, Symbol.CODE128 };
	private static final List<BarcodeFormat> FORMATS = Arrays.asList(BarcodeFormat.EAN_8, BarcodeFormat.UPC_E,
			BarcodeFormat.UPC_A, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.RSS_14,
			BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.PDF_417,
			BarcodeFormat.QR_CODE, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128);

	private final Set<BarcodeFormat> enabled = new HashSet<BarcodeFormat>(FORMATS);
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	public void setConfig(int symbol, int config, int value) {
		if (config != Config.ENABLE) return;
		for (int i = 0; i < TYPES.length; i++) {
			if (symbol != Symbol.NONE && symbol != TYPES[i]) continue;
			if (value != 0) enabled.add(FORMATS.get(i));
			else enabled.remove(FORMATS.get(i));
		}
	}

	/** Decodes the image; returns the number of symbols found (0 or 1), kept for getResults(). */
	public int scanImage(Image image) {
		List<Symbol> found = new ArrayList<Symbol>();
		if (!enabled.isEmpty()) {
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<BarcodeFormat>(enabled));
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
					0, 0, image.width, image.height, false);
			try {
				Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
				found.add(new Symbol(TYPES[FORMATS.indexOf(result.getBarcodeFormat())], result.getText()));
			} catch (ReaderException e) {
				// nothing readable in this frame
			}
		}
		results = new SymbolSet(found);
		return found.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
