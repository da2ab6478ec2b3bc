/*
 * Keeps the signed-in person's session token, store id, login and password fields, contact data,
 * addresses and consent flags in one process-wide instance. getUserinstance creates it lazily,
 * setUser replaces it wholesale, and clear wipes it in place, so every holder of the reference
 * sees the same state.
 */
package com.belderel.dominospizza.businesslogic;

public class User {

    // Singleton
    private static User userInstance = null;

    private String mToken;
    private String mStoreId;
    private String mLogin;
    private String mPassword;
    private String mRepeatPassword;
    /**
     * Boxed flags start false, but their setters accept null, so unboxing a getter result can
     * throw.
     */
    private Boolean mAgreementPersonalDataProcessing = false;
    private Boolean mAgreementSendoffers = false;
    private Boolean mAgreementRegulations = false;
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String mPhone;
    /**
     * Replaced only as a whole array; Utilities.removeAddress returns a new, shorter array, so its
     * result has to be stored back through setAddresses to take effect.
     */
    private Address[] mAddresses;
    private Boolean mRememberToken = false;

    //private constructor.
    private User() {

    }

    /**
     * Creates the single instance on the first call; later calls return that same object until
     * setUser swaps it.
     */
    public static User getUserinstance() {
        if (userInstance == null) {
            userInstance = new User();
        }

        return userInstance;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getStoreId() {
        return mStoreId;
    }

    public void setStoreId(String storeId) {
        this.mStoreId = storeId;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public String getRepeatPassword() {
        return mRepeatPassword;
    }

    public void setRepeatPassword(String repeatPassword) {
        this.mRepeatPassword = repeatPassword;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public Address[] getAddresses() {
        return mAddresses;
    }

    public void setAddresses(Address[] adresses) {
        this.mAddresses = adresses;
    }

    public Boolean getAgreementPersonalDataProcessing() {
        return mAgreementPersonalDataProcessing;
    }

    public void setAgreementPersonalDataProcessing(Boolean agreementPersonalDataProcessing) {
        this.mAgreementPersonalDataProcessing = agreementPersonalDataProcessing;
    }

    public Boolean getAgreementSendoffers() {
        return mAgreementSendoffers;
    }

    public void setAgreementSendoffers(Boolean agreementSendoffers) {
        this.mAgreementSendoffers = agreementSendoffers;
    }

    public Boolean getAgreementRegulations() {
        return mAgreementRegulations;
    }

    public void setAgreementRegulations(Boolean agreementRegulations) {
        this.mAgreementRegulations = agreementRegulations;
    }

    public Boolean getRememberToken() {
        return mRememberToken;
    }

    public void setRememberToken(Boolean rememberToken) {
        this.mRememberToken = rememberToken;
    }

    /**
     * Resets in place rather than replacing the instance, so references obtained earlier see the
     * wiped values. Strings become empty, not null, so after clear a getter returns "" where a
     * never-set field returns null; addresses become null and all four flags false.
     */
    public void clear() {
        mToken = "";
        mStoreId = "";
        mLogin = "";
        mPassword = "";
        mRepeatPassword = "";
        mFirstName = "";
        mLastName = "";
        mEmail = "";
        mPhone = "";
        mAddresses = null;
        mAgreementPersonalDataProcessing = false;
        mAgreementSendoffers = false;
        mAgreementRegulations = false;
        mRememberToken = false;
    }

    /**
     * Replaces the shared instance; later getUserinstance calls return this object, and passing
     * null makes the next call build a fresh empty User.
     */
    public static void setUser (User user) {
        User.userInstance = user;
    }

}
