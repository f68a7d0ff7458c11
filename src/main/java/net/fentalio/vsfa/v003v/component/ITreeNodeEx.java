/*
 * Extends ITreeNode with a typed reference to the parent node.
 */
package net.fentalio.vsfa.v003v.component;

public interface ITreeNodeEx extends ITreeNode {
    <T extends ITreeNodeEx> T getParentNode();
    <T extends ITreeNodeEx> void setParentNode(T parentNode);
}
