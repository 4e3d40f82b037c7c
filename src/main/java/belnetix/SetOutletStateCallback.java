/*
 * Passes the result of an SNMP request to the NodeCommEventHandler in the CallbackContext stored
 * in ctx.userObj. A transport error, or a nonzero error index or status in the response, reaches
 * the handler as a PluginOperationFailedException; otherwise it gets two nulls.
 */
package belnetix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.snmplib.SnmpGetResponseListener;
import ni.snmplib.SnmpPayloadRespBase;
import ni.snmplib.SnmpTransmitCtx;

public class SetOutletStateCallback implements SnmpGetResponseListener{

    @Override
    public void onResponse(SnmpPayloadRespBase response, SnmpTransmitCtx ctx) {
        // The cast throws ClassCastException unless the sender put a CallbackContext in userObj.
        CallbackContext context = (CallbackContext) ctx.userObj;
        NodeCommEventHandler nech = context.callerCallback;
        if (ctx.error != null) {
            nech.handleEvent(null, new PluginOperationFailedException("Response error:" + ctx.error.getMessage()));
            return;
        }
        if( response.getErrorIndex() > 0 || response.getErrorStatus() > 0){
            nech.handleEvent(null, new PluginOperationFailedException("Response error:" + response.getErrorStatus()));
        }else{
            nech.handleEvent(null, null);
        }
    }

}
