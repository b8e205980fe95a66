// Stand-in for the media library's text size span: size, size unit and dip flag.
package z0;

public final class SizeSpan {
    public static final String KEY_TEXT_SIZE = "textSize";
    public static final String KEY_TEXT_SIZE_UNIT = "textSizeUnit";
    public static final String KEY_DIP = "dip";

    public final int textSize;
    public final int textSizeUnit;
    public final int dip;

    public SizeSpan(int textSize, int textSizeUnit, int dip) {
        this.textSize = textSize;
        this.textSizeUnit = textSizeUnit;
        this.dip = dip;
    }
}
