/*
 * Declares e-cash queries; every query except getAllPayments4PPSE declares a checked Exception.
 */
package com.solrilio.cash;

/**
 * The e-cash (PBOC) application on the secure element: its payment directories, balance and card
 * data.
 */
public interface ECashService {

	public PaymentApp[] getAllPayments4PSE() throws Exception;

	public PaymentApp[] getAllPayments4PPSE();

	public String getBalance() throws Exception;

	public EcashCardInfo getEcashCardInfo() throws Exception;

	public boolean isInstalled() throws Exception;

	public boolean isPersonalized() throws Exception;
}
