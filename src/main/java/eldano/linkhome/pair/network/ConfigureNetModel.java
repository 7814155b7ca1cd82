/*
 * Host and port for four server roles: api, notify, res and biz. NetConfigStore saves and reloads
 * it field by field, and its URL builders read it.
 */
package eldano.linkhome.pair.network;

import java.io.Serializable;

public class ConfigureNetModel
                             implements Serializable
{
    public  String apiServer;//api
    public  int apiPort;
    public  String notifyServer;//通知
    public  int notifyPort;
    public  String resServer;//资源
    public  int resPort;
    public String bizServer;//Biz
    public int  bizPort;

    @Override public String toString()
    {
        // Only the api, notify and res pairs are printed.
        return String.format("apiServer:%s,apiPort:%s,notifyServer:%s,notifyPort:%s,resServer:%s,resPort:%s",apiServer,apiPort,notifyServer,notifyPort,resServer,resPort);
    }
}
