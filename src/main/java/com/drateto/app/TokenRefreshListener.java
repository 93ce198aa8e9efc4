/*
 * Completion listener for the forced ID-token refresh that UserCheckListener starts for a user
 * with no database record. A token continues the login through verifyIdToken with the same user; a
 * failure shows the exception text through showFailure, which also closes the loading dialog.
 */
package com.drateto.app;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;

class TokenRefreshListener implements OnCompleteListener<GetTokenResult> {
    final UserCheckListener userCheckListener;

    TokenRefreshListener(UserCheckListener userCheckListener) {
        this.userCheckListener = userCheckListener;
    }

    @Override
    public void onComplete(@NonNull Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            String idToken = task.getResult().getToken();
            userCheckListener.loginActivity.verifyIdToken(idToken, userCheckListener.user);
        } else {
            userCheckListener.loginActivity.showFailure(String.valueOf(task.getException()));
        }
    }
}
