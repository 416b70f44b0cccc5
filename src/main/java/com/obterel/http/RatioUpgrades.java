/*
 * Maps each upgradable dive computer model to a single next-tier upgrade step and turns that step
 * into a server request. The constructor fills a map keyed by source model from the UpgradeStep
 * table, or leaves the map empty when upgrades are disabled. canUpgrade checks that map, and
 * getUpgradeRequest and getTargetModel read the same entry. Both of those methods throw for models
 * without an entry, so callers check canUpgrade first.
 */
package com.obterel.http;

import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcModel;
import com.obterel.http.json.UpgradeRequest;

import java.util.Arrays;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatioUpgrades {

    private static final Logger Log = LoggerFactory.getLogger( RatioUpgrades.class );

    /**
     * The text of each constant is the model name sent in an UpgradeRequest.
     */
    private enum UpgradeModel {

        IX3M_GPS( "IX3M GPS" ),
        IX3M_PRO( "IX3M PRO" ),

        IDIVE( "IDIVE" ),
        IDIVEHD( "IDIVEHD" ),

        IX3M_2021_GPS( "IX3M 2021 GPS" ),
        IX3M_2021_PRO( "IX3M 2021 PRO" ),

        IX3M_2_GPS( "IX3M 2 GPS" ),
        IX3M_2_PRO( "IX3M 2 PRO" );

        @NotNull
        private final String text;

        UpgradeModel( @NotNull String text ) {
            this.text = text;
        }

    }

    /**
     * Variant names as sent to the server; TECH is sent as "TECH+".
     */
    private enum UpgradeVariant {

        EASY( "EASY" ),
        DEEP( "DEEP" ),
        TECH( "TECH+" );

        @NotNull
        private final String text;

        UpgradeVariant( @NotNull String text ) {
            this.text = text;
        }

    }

    /**
     * Each step raises a model one tier, either EASY to DEEP or DEEP to TECH. No step starts from
     * a TECH model, so TECH models never count as upgradable, and going from EASY to TECH takes
     * two separate upgrades.
     */
    private enum UpgradeStep {

        IX3M_GPS_EASY( DcModel.IX3M_GPS_EASY, DcModel.IX3M_GPS_DEEP, UpgradeModel.IX3M_GPS, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IX3M_GPS_DEEP( DcModel.IX3M_GPS_DEEP, DcModel.IX3M_GPS_TECH, UpgradeModel.IX3M_GPS, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IX3M_PRO_EASY( DcModel.IX3M_PRO_EASY, DcModel.IX3M_PRO_DEEP, UpgradeModel.IX3M_PRO, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IX3M_PRO_DEEP( DcModel.IX3M_PRO_DEEP, DcModel.IX3M_PRO_TECH, UpgradeModel.IX3M_PRO, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IDIVE_EASY( DcModel.IDIVE_EASY, DcModel.IDIVE_DEEP, UpgradeModel.IDIVE, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IDIVE_DEEP( DcModel.IDIVE_DEEP, DcModel.IDIVE_TECH, UpgradeModel.IDIVE, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IDIVEHD_EASY( DcModel.IDIVEHD_EASY, DcModel.IDIVEHD_DEEP, UpgradeModel.IDIVEHD, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IDIVEHD_DEEP( DcModel.IDIVEHD_DEEP, DcModel.IDIVEHD_TECH, UpgradeModel.IDIVEHD, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IX3M_2021_GPS_EASY( DcModel.IX3M_2021_GPS_EASY, DcModel.IX3M_2021_GPS_DEEP, UpgradeModel.IX3M_2021_GPS, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IX3M_2021_GPS_DEEP( DcModel.IX3M_2021_GPS_DEEP, DcModel.IX3M_2021_GPS_TECH, UpgradeModel.IX3M_2021_GPS, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IX3M_2021_PRO_EASY( DcModel.IX3M_2021_PRO_EASY, DcModel.IX3M_2021_PRO_DEEP, UpgradeModel.IX3M_2021_PRO, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IX3M_2021_PRO_DEEP( DcModel.IX3M_2021_PRO_DEEP, DcModel.IX3M_2021_PRO_TECH, UpgradeModel.IX3M_2021_PRO, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IX3M_2_GPS_EASY( DcModel.IX3M_2_GPS_EASY, DcModel.IX3M_2_GPS_DEEP, UpgradeModel.IX3M_2_GPS, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IX3M_2_GPS_DEEP( DcModel.IX3M_2_GPS_DEEP, DcModel.IX3M_2_GPS_TECH, UpgradeModel.IX3M_2_GPS, UpgradeVariant.DEEP, UpgradeVariant.TECH ),

        IX3M_2_PRO_EASY( DcModel.IX3M_2_PRO_EASY, DcModel.IX3M_2_PRO_DEEP, UpgradeModel.IX3M_2_PRO, UpgradeVariant.EASY, UpgradeVariant.DEEP ),
        IX3M_2_PRO_DEEP( DcModel.IX3M_2_PRO_DEEP, DcModel.IX3M_2_PRO_TECH, UpgradeModel.IX3M_2_PRO, UpgradeVariant.DEEP, UpgradeVariant.TECH );


        /**
         * This is the key in the upgrades map; every step has a distinct source model, so no entry
         * overwrites another.
         */
        @NotNull
        private final DcModel sourceModel;

        @NotNull
        private final DcModel targetModel;

        /**
         * Shared by both steps of a model family; only its text reaches the request.
         */
        @NotNull
        private final UpgradeModel model;

        @NotNull
        private final UpgradeVariant sourceVariant;

        @NotNull
        private final UpgradeVariant targetVariant;

        UpgradeStep( @NotNull DcModel sourceModel,
                     @NotNull DcModel targetModel,
                     @NotNull UpgradeModel model,
                     @NotNull UpgradeVariant sourceVariant,
                     @NotNull UpgradeVariant targetVariant ) {
            this.sourceModel = sourceModel;
            this.targetModel = targetModel;
            this.model = model;
            this.sourceVariant = sourceVariant;
            this.targetVariant = targetVariant;
        }

    }

    private final HashMap< DcModel, UpgradeStep > upgrades;

    /**
     * With enableUpgrades false the map stays empty, so canUpgrade is false for every device and
     * the two lookups below always throw.
     */
    public RatioUpgrades( boolean enableUpgrades ) {
        upgrades = new HashMap<>();
        if ( enableUpgrades ) {
            Arrays.stream( UpgradeStep.values() )
                .forEach( step -> upgrades.put( step.sourceModel, step ) );
        }
    }

    /**
     * Only the device's model field is consulted; its serial number plays no part.
     */
    public boolean canUpgrade( @NotNull final DcEquipmentBase base ) {
        return upgrades.containsKey( base.model );
    }

    @NotNull
    public UpgradeRequest getUpgradeRequest( @NotNull final DcEquipmentBase base, @NotNull final String authorisationToken ) {

        // For an IX3M_GPS_EASY device this finds the IX3M_GPS_EASY step. It builds a request with
        // model "IX3M GPS", device variant "EASY", upgrade variant "DEEP", the encoded serial
        // number and the given token.
        final UpgradeStep step = upgrades.get( base.model );
        if ( step == null ) {
            throw new IllegalArgumentException( "Cannot upgrade model: " + base.model );
        } else {
            return new UpgradeRequest( step.model.text,
                                       String.valueOf( base.serialNumber.encode() ),
                                       step.sourceVariant.text,
                                       step.targetVariant.text,
                                       authorisationToken );
        }

    }

    @NotNull
    public DcModel getTargetModel( @NotNull final DcEquipmentBase base ) {

        // Same lookup as getUpgradeRequest; for an IX3M_GPS_EASY device it returns
        // DcModel.IX3M_GPS_DEEP, the model that step leads to.
        final UpgradeStep step = upgrades.get( base.model );
        if ( step == null ) {
            throw new IllegalArgumentException( "Cannot upgrade model: " + base.model );
        } else {
            return step.targetModel;
        }

    }

}
