package com.ca.arcflash.rps.webservice.registration;

/**
 * The registration settings of this server with the management console, as the console client
 * factory holds them. The settings themselves live in RPSRegistration; nothing reads them here.
 */
public class EdgeRPSRegConfigImpl {
}
