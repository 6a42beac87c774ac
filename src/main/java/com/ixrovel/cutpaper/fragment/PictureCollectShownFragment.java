package com.ixrovel.cutpaper.fragment;

/**
 * The picture page opened from the collection list; it shows, collects and shares as
 * PictureShownFragment does.
 */
public class PictureCollectShownFragment extends PictureShownFragment {
}
