package at.ac.valvorix.commons.bradatec.deviceconfig.profilehook;

/**
 * A package-private class that declares no fields, methods or supertype.
 */
class ProfileHookStub {
}
