/*
 * Stand-in for ZBar's net.sourceforge.zbar.ImageScanner (ZBar is not served). It decodes the
 * Y800 luminance plane of a frame by handing it to zxing core.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/** Densities only tune ZBar's speed; zxing reads the whole frame. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of symbols decoded, 0 when none. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		byte[] data = image.getData();
		if (data == null || data.length < image.getWidth() * image.getHeight()) {
			return 0;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				image.getWidth(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			Result result = new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(source)), hints);
			results.addSymbol(new Symbol(result.getText()));
		} catch (Exception e) {
			// no symbol in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
