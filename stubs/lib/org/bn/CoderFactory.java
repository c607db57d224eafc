/*
 * Stand-in for the IEEE 11073-20601 manager stack and its MDER coder, which no registry serves:
 * only the members the callers use, written from those callers.
 */
package org.bn;

import ieee_11073.part_20601.asn1.ConfigObject;
import ieee_11073.part_20601.asn1.HANDLE;
import ieee_11073.part_20601.asn1.INT_U16;
import ieee_11073.part_20601.asn1.OID_Type;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes MDER coders. The stand-in codes the one type stored through it, ConfigObject:
 * obj-class, obj-handle, then the attribute list (count, length, and per attribute id, length,
 * value), all 16-bit big-endian.
 */
public final class CoderFactory {
    private static final CoderFactory INSTANCE = new CoderFactory();

    private CoderFactory() {
    }

    public static CoderFactory getInstance() {
        return INSTANCE;
    }

    public IEncoder newEncoder(String encoding) {
        check(encoding);
        return new IEncoder() {
            @Override
            public <T> void encode(T object, OutputStream out) throws Exception {
                // Every object is cast to ConfigObject, so any other type fails here with
                // ClassCastException, whereas the library's encoder writes any ASN.1-annotated
                // type.
                ConfigObject config = (ConfigObject) object;
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                DataOutputStream attrs = new DataOutputStream(list);
                for (Map.Entry<Integer, byte[]> attr : config.getAttributes().entrySet()) {
                    attrs.writeShort(attr.getKey());
                    attrs.writeShort(attr.getValue().length);
                    attrs.write(attr.getValue());
                }
                DataOutputStream data = new DataOutputStream(out);
                data.writeShort(config.getObj_class().getValue().getValue());
                data.writeShort(config.getObj_handle().getValue().getValue());
                data.writeShort(config.getAttributes().size());
                data.writeShort(list.size());
                list.writeTo(data);
                data.flush();
            }
        };
    }

    public IDecoder newDecoder(String encoding) {
        check(encoding);
        return new IDecoder() {
            @Override
            public <T> T decode(InputStream in, Class<T> type) throws Exception {
                // Only ConfigObject is decoded in this stub; any other type throws
                // IllegalArgumentException, whereas the library's decoder reads any
                // ASN.1-annotated type.
                if (type != ConfigObject.class) {
                    throw new IllegalArgumentException("Cannot decode " + type);
                }
                DataInputStream data = new DataInputStream(in);
                OID_Type objClass = new OID_Type(new INT_U16(data.readUnsignedShort()));
                HANDLE handle = new HANDLE(new INT_U16(data.readUnsignedShort()));
                int count = data.readUnsignedShort();
                data.readUnsignedShort();
                Map<Integer, byte[]> attributes = new LinkedHashMap<>();
                for (int i = 0; i < count; i++) {
                    int id = data.readUnsignedShort();
                    byte[] value = new byte[data.readUnsignedShort()];
                    data.readFully(value);
                    attributes.put(id, value);
                }
                return type.cast(new ConfigObject(objClass, handle, attributes));
            }
        };
    }

    private static void check(String encoding) {
        if (!"MDER".equals(encoding)) {
            throw new IllegalArgumentException("Unsupported encoding: " + encoding);
        }
    }
}
