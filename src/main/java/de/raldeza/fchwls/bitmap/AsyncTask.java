package de.raldeza.fchwls.bitmap;

/**
 * The platform AsyncTask under the name its callers in this app use.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
