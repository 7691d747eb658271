package com.cyvalor.goodapps;

import android.os.AsyncTask;

/**
 * The common type of the track-info lookups, so a screen keeps and cancels whichever one runs.
 * Like any AsyncTask, a cancelled one calls its callback no more.
 */
abstract class InfoLoadingTask<P, R> extends AsyncTask<P, Void, R> {
}
