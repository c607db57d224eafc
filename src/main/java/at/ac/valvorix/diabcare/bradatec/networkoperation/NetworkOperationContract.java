/*
 * Declares the network operation provider's base content URI and an operation table URI beneath
 * it. OperationTable gets its other members from the library OperationHolder it extends.
 */
package at.ac.valvorix.diabcare.bradatec.networkoperation;

import android.net.Uri;

import app.cache.operation.Operations;

public class NetworkOperationContract extends Operations
{

    //Provider:

    public static final Uri CONTENT_URI = Uri.parse("content://at.ac.valvorix.herzmobil2.networkoperationprovider");

    //Operations:

    public static class OperationTable extends OperationHolder
    {
        public static final Uri OPERATION_URI = CONTENT_URI.buildUpon()
                .appendPath("operation")
                .build();
    }

}
