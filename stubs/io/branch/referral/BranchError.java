/*
 * Stand-in for Branch's BranchError (io.branch.sdk.android:library): the error of a session start.
 * The stand-in Branch never fails, so none is made.
 */
package io.branch.referral;

public class BranchError {
}
