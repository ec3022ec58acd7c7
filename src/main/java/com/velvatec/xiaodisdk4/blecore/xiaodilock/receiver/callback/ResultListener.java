/*
 * Base callback that logs each result and then routes it either to onSuccess, with the data cast
 * to the analyzer type, or to onFailure, with the message and the log level as the error code.
 */
package com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.callback;

import com.blankj.utilcode.util.LogUtils;
import com.velvatec.xiaodisdk4.blecore.xiaodilock.receiver.XIAODIBLEDataReceivedAnalyzer;

public abstract class ResultListener {
	
	
    public abstract void onSuccess(XIAODIBLEDataReceivedAnalyzer receivedAnalyzer);

    public abstract void onFailure(String errorString, int errorCode);

    public void finish(boolean isSuccess, Object objects, String msgString, int logLevel){
    	LogUtils.i("OnXIAODIBLEListener","status="+isSuccess+"\n"+"data="+objects+"\n"+"msg="+msgString+"\n"+"loglevel="+logLevel);
    	if (isSuccess) {
    		// Data of any other type throws ClassCastException here, while null data is passed
    		// through unchanged.
    		onSuccess((XIAODIBLEDataReceivedAnalyzer) objects);
		}else {
			onFailure(msgString, logLevel);
		}
    }

}
