package com.bellarex.thermometer.service;

/**
 * Receives service events posted on the main thread.
 */
public interface IReceiveInfoListener {
    //tag 为 ServiceAction 中的动作类型
    void onReceiveData(int tag ,int flag, String message);
}
