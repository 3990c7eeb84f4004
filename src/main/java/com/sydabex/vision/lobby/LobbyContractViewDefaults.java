/*
 * Wires a presenter into a lobby view. A presenter that is not a LobbyContract.Presenter makes the
 * cast throw ClassCastException.
 */
package com.sydabex.vision.lobby;

public final class LobbyContractViewDefaults {
    public static void setPresenter(
            LobbyContract.View view,
            Object presenter
    ) {
        final LobbyContract.Presenter p
                = LobbyContract.Presenter.class.cast(presenter);

        LobbyContract.View.class
                .cast(view)
                .setPresenter(p);
    }
}
