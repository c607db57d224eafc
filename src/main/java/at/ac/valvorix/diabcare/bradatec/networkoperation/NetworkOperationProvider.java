/*
 * Registers the library OperationProvider under the same authority as
 * NetworkOperationContract.CONTENT_URI.
 */
package at.ac.valvorix.diabcare.bradatec.networkoperation;

import app.cache.operation.OperationProvider;

public class NetworkOperationProvider extends OperationProvider
{

    public NetworkOperationProvider()
    {
        super("at.ac.valvorix.herzmobil2.networkoperationprovider");
    }

}
