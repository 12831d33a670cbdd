package com.dorvavia.siteengine.field.texteditor;

/**
 * CodePress-named widget that behaves as {@link OCodeMirrorPolicyWidget}.
 */
public class OCodePressPolicyWidget extends OCodeMirrorPolicyWidget {
}
