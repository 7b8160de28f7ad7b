package com.velrovia.teamup.event;

/**
 * The user asked to take a new avatar picture.
 */
public class CreateAvatarEvent {
}
