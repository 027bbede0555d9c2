package org.linphone.newstyle.message;

import org.linphone.newstyle.BaseActivity;

/**
 * The message of a tapped row ("index" extra). TODO(skeleton)
 */
public class MessageActivity extends BaseActivity {
}
