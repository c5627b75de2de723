/*
 * Wraps a single PlayNode as an event object; the node is given at construction and can be read or
 * replaced later through the getter and setter.
 */
package com.jalmeto.bean.event;

import com.jalmeto.play.PlayNode;

public class DevChNumChangeSucceedEvent {
    private PlayNode playNode;

    public DevChNumChangeSucceedEvent(PlayNode playNode) {
        this.playNode = playNode;
    }

    public PlayNode getPlayNode() {
        return playNode;
    }

    public void setPlayNode(PlayNode playNode) {
        this.playNode = playNode;
    }
}
