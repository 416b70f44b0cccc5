package com.obterel.eventbus;

/**
 * Send this event when you wish to reset the application settings.
 */
public class ResetSettingsEvent {
}
