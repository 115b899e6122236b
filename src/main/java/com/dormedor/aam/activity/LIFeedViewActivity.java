package com.dormedor.aam.activity;

/**
 * A table view of feed entries: LIListItems given in plain text (their titles are shown as they
 * are, never as string resource names).
 */
public abstract class LIFeedViewActivity extends LIVerticalTableViewActivity {
}
