package com.evtebex.bl2028n.uniplugin;

import android.app.Activity;
import android.content.Intent;

/**
 * The native page that gotoNativePage opens; leaving it answers the page with a respond extra.
 */
public class NativePageActivity extends Activity {

    @Override
    public void finish() {
        setResult(RESULT_OK, new Intent().putExtra("respond", "native page closed"));
        super.finish();
    }
}
