/*
 * Source of one alert mail, called once for each EmailHelper.sendEmail.
 */
package com.ca.arcflash.service.mail;

/**
 * Builds one alert mail; null when it cannot be built.
 */
public interface EmailGenerator {

	Email generateEmail();
}
