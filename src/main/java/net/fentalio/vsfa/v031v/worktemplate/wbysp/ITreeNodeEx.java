/*
 * Adds a typed link back to the parent node to the tree node contract.
 */
package net.fentalio.vsfa.v031v.worktemplate.wbysp;

public interface ITreeNodeEx extends  ITreeNode
{
    public <T extends ITreeNodeEx> T getParentNode();
    public <T extends ITreeNodeEx> void setParentNode(T value);
}
