/*
 * Holds a static table that maps each reset type's ordinal to a case number. The application reset
 * maps to 1, the access-PIN reset to 2 and the account reset to 3, and any ordinal without an
 * assignment stays 0.
 */
package at.ac.valvorix.diabcare.gui;

class ResetConfirmationSwitchMap {
    /**
     * The array size equals the enum's constant count, so every ordinal has a slot.
     */
    static final int[] $SwitchMap$at$ac$ait$diabcare$gui$ResetConfirmationActivity$ResetConfirmationType = new int[ResetConfirmationActivity.ResetType.values().length];

    static {
        // Each assignment is wrapped separately, so if one constant lookup fails with
        // NoSuchFieldError, only that slot stays 0.
        try {
            $SwitchMap$at$ac$ait$diabcare$gui$ResetConfirmationActivity$ResetConfirmationType[ResetConfirmationActivity.ResetType.RESET_CONFIRMATION_APPLICATION.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$at$ac$ait$diabcare$gui$ResetConfirmationActivity$ResetConfirmationType[ResetConfirmationActivity.ResetType.RESET_CONFIRMATION_APP_ACCESS_PIN.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$at$ac$ait$diabcare$gui$ResetConfirmationActivity$ResetConfirmationType[ResetConfirmationActivity.ResetType.RESET_CONFIRMATION_ACCOUNT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
