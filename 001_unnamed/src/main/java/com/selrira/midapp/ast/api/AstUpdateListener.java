package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.api.enums.AstUpdateType;

/**
 * Listener for update relevant information from the AST SDK.<br/>
 * Registering this information needs to happen in the {@link AstSdk#registerUpdate(AstUpdateListener)}<br/>
 * method.
 */
public interface AstUpdateListener
{

    /**
     * Called by doStartUpdate(), indicates that a AppStore update has begun.
     *
     * @param targetDevice the device used
     * @param status       the returned status
     */
    void onUpdateBegin(AstDeviceType targetDevice, AstUpdateStatus status);

    /**
     * @param targetDevice the device used
     * @param status       the returned status
     */
    void onOpenInfoUrlEnd(AstDeviceType targetDevice, AstUpdateStatus status);

    /**
     * Called by doStartUpdate(), indicates that an AST Applet update has been checked.<br/>
     *
     * @param targetDevice the device used
     * @param status       the status
     * @param version      the current version string
     * @param infoUrl      the update info URL
     * @param type         the type of update (update available, no update)
     * @param valueCount   the number of processed values
     */
    void onUpdateInformationAvailable(AstDeviceType targetDevice, AstStatus status, String version, String infoUrl,
                                      AstUpdateType type, int valueCount);
}
