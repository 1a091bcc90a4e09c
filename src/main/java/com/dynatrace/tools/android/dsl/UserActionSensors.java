/*
 * Holds seven on/off switches, one per user-action sensor, that a build script sets through the
 * DSL methods and the plugin reads back through the is-getters. A new instance starts with every
 * switch on, so a script only has to turn off what it doesn't want. The copy constructor
 * duplicates all seven flags so a copied configuration can change independently. VerificationUtil
 * calls hasActiveSensors to reject a user-action setup that is enabled while every sensor here is
 * off.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

public class UserActionSensors implements Serializable {

    private boolean onClickListener;
    private boolean onItemClickListener;
    private boolean onItemSelectedListener;
    private boolean onMenuItemClickListener;
    private boolean onPageChangeListener;
    private boolean onRefreshListener;
    private boolean onOptionsItemSelected;

    /**
     * Defaults every sensor to true, so a script that never opens the sensors block keeps all
     * seven active.
     */
    public UserActionSensors() {
        this(true, true, true, true, true, true, true);
    }

    /**
     * Copies the seven primitive flags, so later DSL calls on either object never affect the
     * other.
     */
    UserActionSensors(UserActionSensors other) {
        this(other.onClickListener, other.onItemClickListener, other.onItemSelectedListener, other.onMenuItemClickListener,
                other.onPageChangeListener, other.onRefreshListener, other.onOptionsItemSelected);
    }

    /**
     * Arguments are positional and all boolean, so swapping two still compiles; their order must
     * match the field order declared above.
     */
    UserActionSensors(boolean onClickListener, boolean onItemClickListener, boolean onItemSelectedListener, boolean onMenuItemClickListener, boolean onPageChangeListener, boolean onRefreshListener, boolean onOptionsItemSelected) {
        this.onClickListener = onClickListener;
        this.onItemClickListener = onItemClickListener;
        this.onItemSelectedListener = onItemSelectedListener;
        this.onMenuItemClickListener = onMenuItemClickListener;
        this.onPageChangeListener = onPageChangeListener;
        this.onRefreshListener = onRefreshListener;
        this.onOptionsItemSelected = onOptionsItemSelected;
    }

    // DSL part
    public void click(boolean onClickListener) {
        // Each DSL setter overwrites one flag, and calling the same setter twice keeps the last
        // value.
        this.onClickListener = onClickListener;
    }

    public void itemClick(boolean onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void itemSelect(boolean onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    public void menuClick(boolean onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    public void pageChange(boolean onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }

    public void refresh(boolean onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void optionSelect(boolean onOptionsItemSelected) {
        this.onOptionsItemSelected = onOptionsItemSelected;
    }

    public boolean isClick() {
        return onClickListener;
    }

    public boolean isItemClick() {
        return onItemClickListener;
    }

    public boolean isItemSelect() {
        return onItemSelectedListener;
    }

    public boolean isMenuClick() {
        return onMenuItemClickListener;
    }

    public boolean isPageChange() {
        return onPageChangeListener;
    }

    public boolean isRefresh() {
        return onRefreshListener;
    }

    public boolean isOptionSelect() {
        return onOptionsItemSelected;
    }

    /**
     * Returns false only when all seven flags are off; turning off six of them still leaves it
     * true.
     */
    boolean hasActiveSensors() {
        return onClickListener || onItemClickListener || onItemSelectedListener || onMenuItemClickListener || onPageChangeListener || onRefreshListener || onOptionsItemSelected;
    }

    /**
     * Two instances are equal exactly when all seven flags match, so an object made by the copy
     * constructor equals its source.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserActionSensors)) return false;
        UserActionSensors that = (UserActionSensors) o;
        return onClickListener == that.onClickListener &&
                onItemClickListener == that.onItemClickListener &&
                onItemSelectedListener == that.onItemSelectedListener &&
                onMenuItemClickListener == that.onMenuItemClickListener &&
                onPageChangeListener == that.onPageChangeListener &&
                onRefreshListener == that.onRefreshListener &&
                onOptionsItemSelected == that.onOptionsItemSelected;
    }

    /**
     * Prints every flag under its field name, not under the DSL method that sets it
     * (onClickListener rather than click).
     */
    @Override
    public String toString() {
        return "UserActionSensors{" +
                "onClickListener=" + onClickListener +
                ", onItemClickListener=" + onItemClickListener +
                ", onItemSelectedListener=" + onItemSelectedListener +
                ", onMenuItemClickListener=" + onMenuItemClickListener +
                ", onPageChangeListener=" + onPageChangeListener +
                ", onRefreshListener=" + onRefreshListener +
                ", onOptionsItemSelected=" + onOptionsItemSelected +
                '}';
    }
}
