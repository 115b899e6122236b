/*
 * Loads a file from the app's assets by name and returns it as a Properties, a Drawable, a
 * deserialized object, a String or the raw InputStream, as chosen by ResourceType. The single
 * static getAssets opens the stream and converts it by type. It logs failures instead of throwing
 * them and closes the stream in finally, unless the stream itself is what it returns.
 */
package com.quavilio.commons.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quavilio.commons.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceManager {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceManager.class);

    public enum ResourceType {
        DRAWABLE,
        PROPERTIES,
        OBJECT,
        STRING,
        STREAM
    }

    /**
     * The result is null when an argument is missing or the file cannot be opened. Callers cast it
     * to match resType, so PROPERTIES gives a Properties and STREAM gives an InputStream they must
     * close.
     */
    public static Object getAssets(Context context, String fileName, ResourceType resType){
        Object data = null;
        if(context != null && Utils.hasValue(fileName) && resType != null){
            InputStream is = null;
            try{
                is = context.getAssets().open(fileName);
                if(is != null){
                    switch (resType){
                        case PROPERTIES:
                            data = new Properties();
                            ((Properties)data).load(is);
                            break;
                        case DRAWABLE:
                            data = Drawable.createFromStream(is, fileName);
                            break;
                        case OBJECT:
                            ObjectInputStream ois;
                            // Deserialization errors are logged here and not rethrown, so data
                            // stays null and the outer IOException handler never sees them.
                            try {
                                ois = new ObjectInputStream(is);
                                data = ois.readObject();
                            } catch (IOException e) {
                                LOG.error(e.getMessage());
                            } catch (ClassNotFoundException cnfe){
                                LOG.error(cnfe.getMessage());
                            }
                            break;
                        case STRING:
                            data = Utils.readInputStream(is);
                            break;
                        case STREAM:
                            // The open stream itself becomes the result, and the identity check in
                            // finally uses this to skip closing it.
                            data = is;
                            break;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, and data is
                // still null because open threw before any assignment.
                LOG.error(e.getMessage());
            } catch (IOException e){
                LOG.error(e.getMessage());
                // A read that failed partway gives null, not a partial result.
                data = null;
            } finally {
                // a returned stream is left open for the caller
                if(is != null && data != is){
                    try {
                        is.close();
                    } catch (IOException e){
                        // do nothing
                    }
                }
            }
        }
        return data;
    }

}
