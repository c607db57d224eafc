/*
 * Persists device configuration objects as MDER-encoded files under the app's private "storage"
 * directory, nested by the hex form of the system id, then by config id, with one ".conf" file per
 * object handle. save creates that directory and writes or overwrites the handle's file, load
 * decodes every ".conf" file found there, and delete removes the whole config-id directory. All
 * three build the same path from systemId and ConfigId, so load and delete only see what save
 * wrote for the same pair.
 */
package es.dalvitor.openhealth.android;

import android.content.Context;

import es.dalvitor.openhealth.utils.ASN1_Tools;

import health.device.core.DeviceConfig;
import health.device.core.storage.ConfigLoadException;
import health.device.core.storage.ConfigSaveException;
import health.device.core.storage.ConfigurationStore;

import ieee_11073.part_20601.asn1.ConfigObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.bn.CoderFactory;
import org.bn.IDecoder;
import org.bn.IEncoder;

/**
 * Stores configurations in the app's private storage. A directory represents a specific config id, a file named after
 * an object handle holds an MDER encoded config object.
 * Adds or removes Configurations.
 *
 */
public class ConfigStorage implements ConfigurationStore {

    private Context context;
    public ConfigStorage(Context context) {
        this.context = context;
    }

    @Override
    public Collection<ConfigObject> load(byte[] systemId, DeviceConfig ConfigId) throws ConfigLoadException {
        ArrayList<ConfigObject> result = new ArrayList<ConfigObject>();
        try {
            final String filename = ASN1_Tools.getHexString(systemId);
            String baseDir = context.getDir("storage", Context.MODE_PRIVATE).getAbsolutePath();
            // listFiles returns null when the path is not a directory or cannot be read, which the
            // check below turns into a load failure.
            File[] files = new File(baseDir + "/" + filename + "/" + ConfigId.getId()).listFiles(new ConfFileFilter(this));
            if(files == null)
                throw new ConfigLoadException("Directory with the configuration does not exist");
            IDecoder decoder = CoderFactory.getInstance().newDecoder("MDER");
            for(int i = 0;i < files.length;i++){
                FileInputStream in = new FileInputStream(files[i]);
                try {
                    result.add(decoder.decode(in, ConfigObject.class));
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            throw new ConfigLoadException(e);
        }

        // An existing directory with no ".conf" files also fails, so callers never receive an
        // empty collection.
        if(result.size() == 0){
            throw new ConfigLoadException("Directory with the configuration does not exist");
        }

        return result;
    }

    @Override
    public void delete(byte[] systemId, DeviceConfig ConfigId) {
        try {
            String filenameHash = ASN1_Tools.getHexString(systemId);
            String baseDir = context.getDir("storage", Context.MODE_PRIVATE).getAbsolutePath();
            File object = new File(baseDir + "/" + filenameHash + "/" + ConfigId.getId());
            deleteRecursively(object);
        } catch (Exception e) {
           // Errors are printed and swallowed, so callers are not told whether removal succeeded.
           e.printStackTrace();
        }
    }

    @Override
    public void save(byte[] systemId, DeviceConfig ConfigId, ConfigObject object) throws ConfigSaveException {
        try {
            IEncoder encoder = CoderFactory.getInstance().newEncoder("MDER");
            final String filenameHash = ASN1_Tools.getHexString(systemId);
            String baseDir = context.getDir("storage", Context.MODE_PRIVATE).getAbsolutePath();
            File dir = new File(baseDir + "/" + filenameHash + "/" + ConfigId.getId());
            dir.mkdirs();
            // The file is named after the value of the object's handle; saving another object with
            // the same handle replaces it, since the stream opens with append set to false.
            File file = new File(dir.getAbsoluteFile(), object.getObj_handle().getValue().getValue()+".conf");
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(file, false);
            try {
                encoder.encode(object, out);
            } finally {
                out.close();
            }
        }catch (Exception e) {
            throw new ConfigSaveException(e);
        }
    }

    /**
     * Deletes children depth-first, then removes a directory only if it is empty afterwards;
     * File.delete results are ignored, so an undeletable file leaves its parent directories in
     * place.
     */
    public static void deleteRecursively(File dir) throws IOException {
        if (dir.isDirectory()) {
            if(dir.list().length == 0){
                dir.delete();
            }else{
                for (String child : dir.list()) {
                    deleteRecursively(new File(dir, child));
                }
                if(dir.list().length == 0){
                    dir.delete();
                }
            }
        } else {
            dir.delete();
        }
    }
 }
