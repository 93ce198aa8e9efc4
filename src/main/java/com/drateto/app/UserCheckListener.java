/*
 * Database listener that decides, after Google and Firebase sign-in, whether the user is returning
 * or new. An existing node under the UID sends the user home. A missing one forces an ID-token
 * refresh, and TokenRefreshListener passes the result on to the server login in LoginActivity.
 */
package com.drateto.app;

import androidx.annotation.NonNull;

import com.drateto.app.Model.UserInfo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class UserCheckListener implements ValueEventListener {
    final LoginActivity loginActivity;
    final FirebaseUser user;


    UserCheckListener(LoginActivity loginActivity, FirebaseUser user) {
        this.loginActivity = loginActivity;
        this.user = user;
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {

        // A cancelled read ends the chain here, closing the dialog and showing the error message.
        loginActivity.showFailure(databaseError.getMessage());
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot snapshot) {
        if (snapshot.exists()) {

            UserInfo info = snapshot.getValue(UserInfo.class);
            loginActivity.goToHome();

        } else {
            // getIdToken(true) fetches a new token from the server before the first server login.
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new TokenRefreshListener(this));

        }
    }

}
