package com.sydabex.login;

public final class LoginContractViewDefaults {
  /**
   * Forwards the generic setPresenter call to the LoginContract.View overload.
   */
  public static void setPresenter(LoginContract.View view, Object presenter) {
    view.setPresenter((LoginContract.Presenter) presenter);
  }
}
