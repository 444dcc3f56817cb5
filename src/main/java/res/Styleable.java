package res;

import com.BelteVia.laguemosijiwaku.bonek.R;

/**
 * The attribute arrays that the app's views read, in the index order of res/values/attrs.xml.
 */
public final class Styleable {
    public static final int[] SlidingPanel = R.styleable.SlidingPanel;
    public static final int[] TintableImageView = R.styleable.TintableImageView;

    private Styleable() {
    }
}
