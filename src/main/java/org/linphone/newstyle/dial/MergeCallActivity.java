package org.linphone.newstyle.dial;

import org.linphone.newstyle.BaseActivity;

/**
 * The conference's participants. TODO(skeleton)
 */
public class MergeCallActivity extends BaseActivity {
}
