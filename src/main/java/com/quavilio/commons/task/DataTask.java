/*
 * Runs a background data fetch as an AsyncTaskImproved and reports to optional callbacks.
 * doInBackground first asks preDoInBackground for data already at hand, which by default is the
 * data field. It calls the subclass's getData only when that gives null, then passes the result to
 * postDoInBackground and returns it. onPreExecute and onPostExecute forward to the callbacks,
 * which are notified only if they were set with setAsyncTaskCallbacks.
 */
package com.quavilio.commons.task;

import android.content.Context;
import android.os.AsyncTaskImproved;

import com.quavilio.commons.loader.DataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataTask<T> extends AsyncTaskImproved<Void, Void, T> {
    private final static Logger LOG = LoggerFactory.getLogger(DataTask.class);

    protected DataLoader.ErrorMessage errorMessage;

    protected Context context;

    protected T data;

    protected DataTask.AsyncTaskCallbacks<T> callbacks;

    public interface AsyncTaskCallbacks<T> {
        void onPreExecute();
        void onPostExecute(DataTask<T> dataTask, T data);
    }

    public DataTask(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(callbacks != null){
            callbacks.onPreExecute();
        }
    }

    /**
     * A subclass can override this to return cached data, and any non-null result skips getData
     * entirely.
     */
    public T preDoInBackground() {
        LOG.debug("");
        return data;
    }

    @Override
    protected T doInBackground(Void... params) {
        LOG.debug("");
        // This local variable shadows the data field, so the result is not stored in the field
        // here.
        T data = preDoInBackground();
        if (data == null) {
            data = getData();
            if (data != null) {
                LOG.debug("data was downloaded!");
            }
        }
        postDoInBackground(data);
        return data;
    }

    public void postDoInBackground(T data) {
        LOG.debug("");
    }

    @Override
    protected void onPostExecute(T data) {
        super.onPostExecute(data);
        if(callbacks != null){
            callbacks.onPostExecute(this, data);
        }
    }

    abstract protected T getData();

    public DataLoader.ErrorMessage getErrorMessage(){
        return errorMessage;
    }

    public DataTask<T> setAsyncTaskCallbacks(DataTask.AsyncTaskCallbacks<T> callbacks){
        this.callbacks = callbacks;
        return this;
    }

    public Context getContext(){
        return context;
    }
}
