package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

/**
 * Interface to initiate an application's update.
 */
public interface AstUpdate
{
    /**
     * The methods should be used to check an application's update.<br/>
     * For that purpose you have to implement the {@link AstUpdateListener} interface.<br/>
     * With {@link AstUpdate#doStartUpdate(AstDeviceType)} you start an application's update check.<br/>
     * This is the asynchronous method for that functionality.
     *
     * @param targetDevice the device used
     */
    void doStartUpdate(AstDeviceType targetDevice);

    /**
     * With {@link AstUpdate#doOpenInfoUrl(AstDeviceType)} you can open the info URL without an update check.
     *
     * @param targetDevice the device used
     */
    void doOpenInfoUrl(AstDeviceType targetDevice);
}
