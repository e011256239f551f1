/*
 * Builds a GPX export off the UI thread and hands the text to a share action. onPreExecute tells
 * the host that loading started. doInBackground writes GPX from the given features, or from all
 * stored features and group members when the collection is empty. onPostExecute releases the host
 * dialog and shares the text as a timestamped .gpx file, or shows an error toast if no text came
 * back. Cancellation also releases the dialog.
 */
package com.ralrovex.common;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;

public class ExportTask extends AsyncTask<Collection<FeatureStore.Feature>, Void, StringWriter> {
	DialogHost host = null;

	public ExportTask(DialogHost host) {
		this.host = host;
	}

	/**
	 * Merges top-level features and each group's members into a map keyed by id, so a feature
	 * listed at top level and in a group, or in two groups, is exported once; the later put wins.
	 */
	public static Collection<FeatureStore.Feature> collectAll(FeatureStore store) {
		HashMap<Long, FeatureStore.Feature> map = new HashMap<>();

		Collection<FeatureStore.Feature> features = store.getFeatures(false);
		for (FeatureStore.Feature f : features) {
			map.put(f.id, f);
		}

		for (FeatureStore.GpsGroup group : store.getGroups(false)) {
			Collection<FeatureStore.Feature> members = store.getGroupMembers(group.id);

			for (FeatureStore.Feature f : members) {
				map.put(f.id, f);
			}
		}

		return map.values();
	}

	@Override
	protected StringWriter doInBackground(Collection<FeatureStore.Feature>... lists) {
		Collection<FeatureStore.Feature> list = lists[0];

		// An empty collection means export everything. Only lists[0] is read, so execute must be
		// given at least one collection.
		if (list.isEmpty()) {
			list = collectAll(host.getFeatureStore());
		}

		return GeoUtils.writeGpx(host.getFeatureStore(), list);
	}

	@Override
	protected void onPreExecute() {
		host.onStartLoading();
	}

	@Override
	protected void onPostExecute(StringWriter sw) {
		host.releaseDialog();

		// A null result from writeGpx is treated as failure and only triggers the toast.
		if (sw != null) {
			String title = host.getContext().getString(R.string.exportTitle);
			String subject = host.getContext().getString(R.string.exportMessage);

			String filename = "ralrovex" + GeoUtils.utcFileTimestamp() + ".gpx";
			GeoUtils.shareGpxFile(host.getContext(), title, subject, filename, sw.toString());
		} else {
			Toast.makeText(host.getContext(), "Error!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCancelled(StringWriter stringWriter) {
		host.releaseDialog();
	}
}
