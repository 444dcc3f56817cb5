/*
 * TrackInfoCallback for one item. It clears the pending task right after removing dialog 3, then
 * writes the fields, refreshes the views and sets showingTrackInfo. It scrolls to the top only
 * after that, just before showDialog(2). The lookup result supplies artist, album and year. Title
 * and description always come from the item.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Track info callback for one item. It removes dialog 3, fills the owner's track info fields, then
 * shows dialog 2.
 */
final class Audio166897_TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio166897 owner;
    final AudioItem item;

    Audio166897_TrackInfoReadyCallback(Audio166897 owner, AudioItem item)
    {
    	this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo info)
    {
    	owner.removeDialog(3);

    	owner.clearTrackInfoTask();

        owner.trackInfoTitle = item.title;

        // A null info blanks artist, album and year, so values from a previous track are not
        // shown.
        if (info != null)
        {
            // A non-null info's strings are stored unchanged, so any null inside it stays null.
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always emptied, whatever the lookup returned.
        owner.trackInfoShoutcast = "";

    	// Show description if one is present
        owner.trackInfoDescription = item.description;

        // Update views
        owner.refreshTrackInfoViews();

        // Show new dialog
        owner.showingTrackInfo = true;
        // Refreshed after showingTrackInfo is set to true and before the dialog is shown.
        owner.scrollTrackInfoToTop();
        owner.showDialog(2);
    }
}
