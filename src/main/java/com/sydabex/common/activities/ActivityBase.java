package com.sydabex.common.activities;

import android.app.Activity;

/**
 * Base of the activities without a fragment UI. It stays a platform Activity: request codes built
 * from R.id values are larger than the 16 bits that a support FragmentActivity accepts.
 */
public abstract class ActivityBase extends Activity {
}
