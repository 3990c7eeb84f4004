package com.sydabex.anywhere.service;

import com.sydabex.anywhere.controllers.ANWAppShareController;
import com.sydabex.anywhere.controllers.ANWBackgroundController;
import com.sydabex.anywhere.controllers.ANWConferenceController;
import com.sydabex.anywhere.controllers.ANWDialController;
import com.sydabex.anywhere.controllers.ANWInvitationController;
import com.sydabex.anywhere.controllers.ANWMemoryController;
import com.sydabex.anywhere.controllers.ANWOldAppShareController;
import com.sydabex.anywhere.controllers.ANWPopupController;
import com.sydabex.anywhere.controllers.ANWServerCommandsController;
import com.sydabex.anywhere.controllers.ANWStreamingController;
import com.sydabex.anywhere.controllers.ANWUserController;
import com.sydabex.anywhere.controllers.ANWWebServicesController;

/**
 * Message codes for MainService. Each value is sent as Message.what and mapped back by
 * getServiceCommandFromValue, so values must stay unique. A command's controller handles it on the
 * service thread. Constants without a controller are handled by MainService itself.
 */
public enum MainServiceCommands
{
	/**
	 * Code 0 is the fallback for any value that matches no constant. It has no controller and
	 * MainService has no case for it, so it does nothing.
	 */
	NULL(0),

	START_SERVICE(10),
	STOP_SERVICE(11),

	START_FOREGROUND(12),
	STOP_FOREGROUND(13),


	/* Streaming specific commands */
	STREAMING_START(MainServiceCommands.START_SERVICE.getValue() + 20, ANWStreamingController.getInstance()),
	/**
	 * Streaming codes are START_SERVICE plus an offset, 30 to 35 here; the background manager
	 * codes below come out as 40 and 41. Changing START_SERVICE shifts all of them. A constant may
	 * only refer to constants declared above it, because later ones are still null during enum
	 * initialization.
	 */
	STREAMING_REFRESH(MainServiceCommands.START_SERVICE.getValue() + 21, ANWStreamingController.getInstance()),
	STREAMING_STOP(MainServiceCommands.START_SERVICE.getValue() + 22, ANWStreamingController.getInstance()),
	STREAMING_WAIT_RECONNECTION(MainServiceCommands.START_SERVICE.getValue() + 23, ANWStreamingController.getInstance()),
	STREAMING_REQUEST_RECONNECTION(MainServiceCommands.START_SERVICE.getValue() + 24, ANWStreamingController.getInstance()),
	STREAMING_SESSION_IS_OVER(MainServiceCommands.START_SERVICE.getValue() + 25, ANWStreamingController.getInstance()),

	// Each managers needs tasks from background to be handled.
	START_BACKGROUND_MANAGER(MainServiceCommands.START_SERVICE.getValue() + 30, ANWBackgroundController.getInstance()),
	STOP_BACKGROUND_MANAGER(MainServiceCommands.START_SERVICE.getValue() + 31, ANWBackgroundController.getInstance()),

	/**
	 * Envoie une action au serveur
	 */
	SEND_ACTION(50, ANWServerCommandsController.getInstance()),
	/**
	 * envoie l'evenement userUpdated
	 */
	SEND_EVENT_USER_UPDATED(69, ANWUserController.getInstance()),

	/**
	 * Ajoute un user a la conference
	 */
	ADD_USER(70, ANWConferenceController.getInstance()),

	/**
	 * Retire un user a la conference
	 */
	REMOVE_USER(71, ANWConferenceController.getInstance()),

	/**
	 * Entre et sortie un user d'une conference
	 */
	MERGE_USER(72, ANWConferenceController.getInstance()),

	/**
	 * Envoie le code d'appairage dans la conf
	 */
	PAIRING_CODE(73, ANWConferenceController.getInstance()),

	/**
	 * Change l'état du mute de la conference
	 */
	CONFERENCE_MUTE_CHANGE(74, ANWConferenceController.getInstance()),

	/**
	 * Change l'état du lock de la conference
	 */
	CONFERENCE_LOCK_CHANGE(75, ANWConferenceController.getInstance()),

	/**
	 * Change l'état du Onhold de la conference
	 */
	CONFERENCE_ONHOLD_CHANGE(76, ANWConferenceController.getInstance()),

	/**
	 * Change le title d'une conférence
	 */
	CONFERENCE_TITLE_CHANGE(77, ANWConferenceController.getInstance()),

	/**
	 * Modifie l'état d'un user
	 */
	UPDATE_USER_STATUS(78, ANWConferenceController.getInstance()),

	/**
	 * Change l'état du Recording de la conference
	 */
	CONFERENCE_RECORDING_CHANGE(79, ANWConferenceController.getInstance()),

	/**
	 * Appel téléphonique par l'application qui va appeler n numéros de
	 * téléphone
	 */
	DIAL_CALL_ME(90, ANWDialController.getInstance()),

	/**
	 * Appel téléphonique par l'application qui va appeler les numéros de
	 * téléphone des users dans l'ordre du panier
	 */
	DIAL_ORDER(91, ANWDialController.getInstance()),

	/**
	 * Appel téléphonique par l'application qui va appeler les numéros de
	 * téléphone des users d'un seul coup
	 */
	DIAL_CALL(92, ANWDialController.getInstance()),

	/**
	 * Envoi la commande START pour demander au service d'executer l'AppShare
	 */
	OLD_APPSHARE_START(100,ANWOldAppShareController.getInstance()), 

	/**
	 * Envoi la commande STOP pour demander au service d'executer l'AppShare
	 */
	OLD_APPSHARE_STOP(101,ANWOldAppShareController.getInstance()),

	/**
	 * Envoi la commande nouvelle position pour le curseur
	 */
	OLD_APPSHARE_NEW_CURSOR_POSITION(102, ANWOldAppShareController.getInstance()),

	/**
	 * Envoi la commande nouvelle frame
	 */
	OLD_APPSHARE_NEW_FRAME(103,ANWOldAppShareController.getInstance()),

	APPSHARE_START(104, ANWAppShareController.getInstance()),

	APPSHARE_STOP(105, ANWAppShareController.getInstance()),

	APPSHARE_NEW_IMAGE_DATA(106, ANWAppShareController.getInstance()),

	APPSHARE_SWITCH_SHARING_MODE(107, ANWAppShareController.getInstance()),

	/**
	 * Permet d'appeler une méthode web service
	 */
	WEBSERVICES_CALL_WEBMETHOD(110, ANWWebServicesController.getInstance()),

	/**
	 * Lance la notification pour spécifier à l'utilisateur que la mémoire est insufisante
	 */
	MEMORY_OUT_OF_MEMORY(120,ANWMemoryController.getInstance()),

	/**
	 * Affiche le popup spécifié (popup générique, accepte tout type de message et de visueil associé)
	 */
	POPUP_DISPLAY_GLOBAL_POPUP(130, ANWPopupController.getInstance()),
	POPUP_CLOSE_GLOBAL_POPUP(131, ANWPopupController.getInstance()),

	/**
	 * Invitation Send Email
	 */
	INVITATION_SEND_EMAIL(132, ANWInvitationController.getInstance()),
	INVITATION_SEND_LINK(133, ANWInvitationController.getInstance());


	/**
	 * Controllers are fetched with getInstance() when this enum is first initialized, so the first
	 * use of any command creates every listed controller.
	 */
	private IControllerUsedByMainService commandsController;
	private int value;

	MainServiceCommands(int value)
	{
		this.value = value;

	}

	MainServiceCommands(int value, IControllerUsedByMainService commandsController)
	{

		this.value = value;
		this.commandsController = commandsController;

	}

	public int getValue()
	{
		return value;
	}

	public IControllerUsedByMainService getCommandsController()
	{
		return commandsController;
	}

	/**
	 * Scans all constants on every message. The loop does not stop at a match, so with a duplicate
	 * value the last-declared constant wins. A value with no match returns NULL, never null.
	 */
	public static MainServiceCommands getServiceCommandFromValue(int value)
	{
		MainServiceCommands result = NULL;
		for (MainServiceCommands mn : MainServiceCommands.values())
		{
			if (mn.getValue() == value)
			{
				result =  mn;
			}
		}

		return result;
	}
}
