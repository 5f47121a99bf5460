package io.torberen.torberen_android_framework;

/**
 * Adds no members; all fields and the Intent round trip come from Torberen_External_Parameter.
 */
public class TorberenExternalParameter extends  Torberen_External_Parameter
{


}
