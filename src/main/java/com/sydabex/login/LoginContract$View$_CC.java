package com.sydabex.login;

public final class LoginContract$View$_CC {
  /**
   * Forwards the generic setPresenter call to the LoginContract.View overload.
   */
  public static void $default$setPresenter(LoginContract.View $self, Object presenter) {
    $self.setPresenter((LoginContract.Presenter) presenter);
  }
}
