/*
 * Runnable that shows dialog 2 for one item without lookup data. It removes dialog 3, clears the
 * pending task and scrolls to the top before writing the fields. Title and description come from
 * the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.BelteVia.laguemosijiwaku.bonek;

/**
 * Shows the item's title and description with every other field blank.
 */
final class Audio166897_ShowTrackInfoTask implements Runnable
{
	/**
	 * The owner receives every field write and dialog call made by run.
	 */
	final Audio166897 owner;
    final AudioItem item;

    Audio166897_ShowTrackInfoTask(Audio166897 owner, final AudioItem item)
    {
    	this.owner = owner;
        this.item = item;
    }

	public final void run()
	{			
    	owner.removeDialog(3);

        owner.clearTrackInfoTask();

        // Refreshed here before showingTrackInfo is set, in contrast to the track info callback.
        owner.scrollTrackInfoToTop();

        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        // Show description if one is present
        owner.trackInfoDescription = item.description;

        // Update views
        owner.refreshTrackInfoViews();

        // Show new dialog
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
