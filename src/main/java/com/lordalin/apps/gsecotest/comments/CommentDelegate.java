/*
 * Callback receiving the comment text a comment fragment holds when stopped.
 */
package com.lordalin.apps.gsecotest.comments;

public interface CommentDelegate {	
	public void textCommentEntered(String textComment);
}
