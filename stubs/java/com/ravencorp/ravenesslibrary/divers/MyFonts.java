// Stand-in for the unserved com.ravencorp.ravenesslibrary: hands out the app's typefaces (the platform's).
package com.ravencorp.ravenesslibrary.divers;

import android.content.Context;
import android.graphics.Typeface;

public class MyFonts {
    public MyFonts(Context context) {
    }

    public Typeface getDefautRegular() {
        return Typeface.DEFAULT;
    }

    public Typeface getDefautBold() {
        return Typeface.DEFAULT_BOLD;
    }
}
