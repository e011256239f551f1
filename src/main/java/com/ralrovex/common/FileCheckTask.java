/*
 * Checks downloaded data files against their expected MD5 checksums in the background while a
 * modal dialog shows progress. doInBackground scans the map files, gathers matching download items
 * of ten data types, and hashes each file that has a checksum. It stops at the first mismatch or
 * read error. Each CheckResult carries a name and a status code: 0 means checking started, 100
 * means OK, -1 a mismatch, -2 a read failure and -20 a cancellation. onPostExecute turns the final
 * code into the dialog's title and text. The dialog is created in onPreExecute, so the other
 * callbacks rely on that order.
 */
package com.ralrovex.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.ArrayList;

public class FileCheckTask extends AsyncTask<Void, FileCheckTask.CheckResult, FileCheckTask.CheckResult> {
	AlertDialog progressDialog;
	Context context;

	/**
	 * The dialog's only button cancels with interruption. The loop notices this through
	 * isCancelled, and onCancelled then closes the dialog.
	 */
	DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			FileCheckTask.this.cancel(true);
		}
	};

	/**
	 * Name and status pair, used both for progress updates and for the final outcome.
	 */
	public static class CheckResult {
		public final String name;
		public final int status;

		public CheckResult(String name, int status) {
			this.name = name;
			this.status = status;
		}
	}

	public FileCheckTask(Context context) {
		this.context = context;
	}

	@Override
	protected CheckResult doInBackground(Void... voids) {
		ArrayList<Pair> files = new ArrayList<>();
		MapFileCache mapFileCache = new MapFileCache(context);
		// The scan must run before the getMapFiles calls below, which read the cached scan result.
		mapFileCache.scanMapFiles();
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeMaps(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeRoutes(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeBorders(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typePois(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeHighways(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeStreets(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeTowns(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeCities(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeElevation(), mapFileCache.getMapFiles()));
		files.addAll(DownloadRepository.collectMatching(DownloadRepository.typeSatellite(), mapFileCache.getMapFiles()));

		for (Pair file : files) {
			// Cancellation is checked between files only, so a file that is already being hashed
			// finishes first.
			if (isCancelled()) return new CheckResult("", -20);
			DownloadRepository.DownloadItem item = (DownloadRepository.DownloadItem) file.first;

			// Items without a checksum are skipped and publish no progress. If no file has one,
			// the initial message stays on screen.
			if (item.expectedChecksum().isEmpty()) continue;
			publishProgress(new CheckResult(item.getName(), 0));

			try {
				String filename = (String) file.second;
				// Any mismatch ends the whole check at once, so later files are not checked.
				if (!GeoUtils.fileMd5Hex(filename).equals(item.expectedChecksum())) {
					return new CheckResult(item.getName(), -1);
				} else {
					publishProgress(new CheckResult(item.getName(), 100));
				}
			} catch (Exception ex) {
				return new CheckResult(item.getName(), -2);
			}
		}

		// Reached only when no check failed; the empty name is never displayed.
		return new CheckResult("", 100);
	}

	@Override
	protected void onCancelled(CheckResult result) {
		progressDialog.dismiss();
	}

	@Override
	protected void onPreExecute() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle("Tarkastetaan tiedostoja");
		builder.setCancelable(false);
		// This text stays visible when nothing is checked, because only onProgressUpdate replaces
		// it.
		builder.setMessage("Ei tarkistettavia tiedostoja!");
		builder.setPositiveButton(android.R.string.cancel, cancelListener);
		progressDialog = builder.create();

		progressDialog.show();
	}

	@Override
	protected void onProgressUpdate(CheckResult... values) {
		CheckResult result = values[0];
		// Both the start update (0) and the done update (100) show the same text, so the status is
		// not used here.
		progressDialog.setMessage("Tarkastetaan aineistoa: " + result.name);
	}

	@Override
	protected void onPostExecute(CheckResult result) {
		// On errors and on success the dialog stays open so the user can read the outcome.
		if (result.status == -1) {
			progressDialog.setTitle("Virhe!");
			progressDialog.setMessage("Aineisto \"" + result.name + "\" on vioittunut. " +
					"Tämä voi tarkoittaa sitä että muistikortti on vioittunut " +
					"ja aiheuttaa ohjelman toimintaan virheitä. Voit yrittää poistaa tiedoston " +
					"ja ladata sen uudestaan.");
		} else if (result.status == -2) {
			progressDialog.setTitle("Virhe!");
			progressDialog.setMessage("Aineistoa \"" + result.name + "\" lukiessa tuli virhe. " +
					"Tämä voi tarkoittaa sitä että muistikortti on vioittunut " +
					"ja aiheuttaa ohjelman toimintaan virheitä. Voit yrittää poistaa tiedoston " +
					"ja ladata sen uudestaan.");
		} else if (result.status > 0) {
			progressDialog.setTitle("Valmis!");
			progressDialog.setMessage("Kaikki aineistot ovat kunnossa.");
			// The cancel button becomes OK. It keeps the same listener, and pressing it closes the
			// dialog.
			progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(android.R.string.ok);
		} else {
			// Any other status, such as -20, just closes the dialog.
			progressDialog.dismiss();
		}
	}
}
