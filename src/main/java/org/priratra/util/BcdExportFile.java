package org.priratra.util;

/**
 * External SAX Interface constants for the ABI BCD Export File.  This XML file can take this format:
 *
 *  <!ELEMENT bcd_export (bcdfile*)>
 *  <!ELEMENT bcdfile (record*)>
 *  <!ATTLIST bcdfile
 *  name (result.log | et.dbf | rl.dbf | zztype.dbf | zfact.dbf | emoars.dbf |
 *        mov_from.dbf | mov_to.dbf | spacom.dbf | report.dbf | ussoar.dbf |
 *        amstat.dbf | leg.dbf | legref.dbf | esver.dbf | synonym.dbf | keywd.dbf |
 *        lepinfo.dbf | eostat.dbf) #REQUIRED>
 *  <!ELEMENT record (field*)>
 *  <!ATTLIST record id IDREF #REQUIRED>
 *  <!ELEMENT field (value*)>
 *  <!ATTLIST field name (bel_seq_num | bel_t_num | bel_legacy_id | bel_code |
 *            bel_year | bel_party | bel_party_id | bel_pc | bel_chamber | bel_cc |
 *            bel_cd | bel_legac_id | bel_reg | bel_sub | bel_St | bel_st_Direct |
 *            bel_ln_name | bel_frst_name | bel_nick_nm | bel_pre_title | bel_tit |
 *            bel_phone | bel_fax | bel_title | vr_ti_indicator | nsend_et |
 *            nsend_vol | possible_poor_data | send_number | et_seq_num | et_l_num |
 *            ord_date | co_sci_name | co_common_nm | co_type | co_stat_year |
 *            co_oecd_us | co_oecdc | co_influenced_by | co_rad_carr | co_lethal |
 *            co_cancer_risk | co_cl | co_tl | co_endgd_mam | co_swc | co_cmp |
 *            co_fp | co_fdm | co_bee | co_dl | crd_frst_nm | crd_mi | crd_ln_name |
 *            crd_tl | crd_org | crd_b_street | crd_b_city | crd_b_state | crd_b_zip |
 *            crd_b_phone | crd_b_fax | req_prelim_et_to | req_prelim_et_send_by |
 *            crd_date | crd_land_rec_num | crd_act_cf | sortby_rl_key | rl_et_code |
 *            rl_s_num | rl_fips | rl_cd | rl_tr_code | rl_eo_num | rl_c_key |
 *            rl_ck_date | rl_sid | rl_gpsid | rl_qs | rl_lat_low | rl_lat_high |
 *            rl_long_low | rl_long_high | rl_srce_top_map | rl_qcm_name |
 *            rl_gcm_name_desc | rl_srce_bot_map | rl_ui_map | rl_rl_prec |
 *            rl_prec_desc | rl_loc_dets | rl_et_name | rl_et_key | rl_num_ele |
 *            rl_eo_status | rl_rl_ele_cd | rl_06f_pscd | rl_pssc | rl_ps_spec |
 *            rl_ps_sid | rl_os_key | rl_date | rl_coll_num | rl_ai_dwb | rl_site_loc |
 *            rl_com_name | rl_com_veri | rl_co_key | rl_cd_month | rl_cd_day |
 *            rl_crd | rl_zinc_type | rl_ter_ducknos | rl_dphs_pools | rl_sil_pits |
 *            rl_ors | rl_bu | rl_bb | rl_pts | rl_pm | rl_wta | rl_dc | rl_d8 |
 *            rl_dm | rl_bi | rl_ft | rl_swn | rl_fa | rl_gg | rl_gc | rl_asf |
 *            rl_ib | rl_sc | rl_mdd | rl_mbb | rl_pad | rl_pgd | rl_em | rl_aa |
 *            rl_ah | rl_ub | rl_ugc | rl_uh | rl_phf | rl_vst | rl_fl | rl_pma |
 *            rl_hb | rl_dsh | rl_sh | rl_dgs | rl_sgs | rl_mwp | rl_eg | rl_es |
 *            rl_hc | rl_nds | rl_nps | rl_rm | rl_cls_rarity_owner | rl_clerar |
 *            rl_legstat_owner | rl_legstat_date | rl_legstat_code |
 *            rl_legstat_history | rl_agbur_owner | rl_agbur_date | rl_agbur_code |
 *            rl_agbur_history | rl_laur_owner | rl_laur_date | rl_laur_code |
 *            rl_laur_history | rl_dm_cd | rl_dm_issue | rl_s_cd | rl_s_date |
 *            rl_ec_cd | rl_ec_date | rl_cbs_rarity | rl_rl_act_rank |
 *            rl_act_owner | rl_act_last_dt | rl_import_date | rl_land_manager |
 *            rl_rec_morph | rl_rec_since | rl_rl_elev | rl_eoord_id | rl_other_id |
 *            rl_import_conf | rl_cer_div | rl_fed_nat_ch | rl_aha_flat | rl_does_use |
 *            rl_co_recor | rl_did_what | rl_et_comm | rl_orig_acc | rl_gen_key |
 *            rl_col_submit | rl_co_n2000 | rl_sci_name | rl_synonym | rl_cmn_name |
 *            rl_ra_ele_rank | rl_el_ele_char | rl_rl_habitat | rl_dispers |
 *            rl_flowering | rl_lf_wt_rem | rl_ele_dur | rl_mar_ecor | rl_ele_cha_owner |
 *            rl_owner_number | rl_rl_ecc | rl_g_n_catalog | ts_sci_name |
 *            ts_common_nm | ts_habitat_code | ts_legal_status | ts_eo_status |
 *            ts_tp429 | ts_trap_area | ts_defined_by | ts_us_oecd | ts_oecd_info |
 *            ts_endemic | ts_us_global | ts_sbc | ts_ca_listing | ts_cnddt_ca |
 *            ts_ut_cu | ts_ca_eodata | ts_gcrd | ts_gcsoc | ts_grank | ts_gtrnd |
 *            ts_act_last_date | ts_act_region_owner | ts_notes | zz_code | zz_desc |
 *            serial_num | agency | fed_div | fed_s_div | orig_ltr | resp_ltr |
 *            permit_num | comment1 | comment2 | app_by | app_date | fact_owner |
 *            fact_date | fact_current | fact_past | fact_previous | fact_churn |
 *            fact_churn_text | law_sec | soar_department | branch | pri_spon |
 *            oi_spon | ranks | conf | inrev_stm | inrev_cp | out_stm | out_cp |
 *            stm_proposed_listing | stm_threat_litig | stm_litig | hand_opin |
 *            publ_date | fleg_fr | cplist | erdocs | arlist | orge | ret_to | ps_org |
 *            ps_frst_nm | ps_mi | ps_ln_name | ps_street | ps_city | ps_state |
 *            ps_zip | ps_phone | ps_fax | date | area | var_ti | pc_app_by |
 *            pc_proposed_ver | pc_prep_by | pc_coord_with | pc_date | prep_by |
 *            prep_title | prep_org | pre_app_by | pre_date | coord_by | appbranch |
 *            cp_coord_date | cp_num_ltrs | cp_date | inrev_by | fir_new | in_coord |
 *            in_lhc | in_n_s | in_approve_cp | afir | afir_title | will_to |
 *            will_to_title | title | will_to2 | will_to_title2 | will |
 *            sec_will_to | infl | lhc | lhc_title | path | stm_prep |
 *            stm_as_listing | _migrated |
 *  value CDATA #REQUIRED
 * >
 *  <!ELEMENT value (#CDATA)>
 *  <!ATTLIST value pos CDATA #IMPLIED>
 *  ------------
 *  - root - "bcd_export" [bcdfile*]
 *    - bcdfile - "bcdfile" [record*]
 *      - name - "name" (required)
 *      - record (for map: key="key", value="record")
 *        - key - "id" (required)
 *        - field (for map: key="name", value="value" [multiple])
 *          - name - "name" (required)
 *          - value (for list, since may be multiple)
 *            - pos - "pos" (optional)
 *            - value - PCDATA (required)
 */

public interface BcdExportFile {
  /**
   * Element and attribute names below are compared by local name with equalsIgnoreCase, so case in
   * the input doesn't matter.
   */
  public static final String BCD_EXPORT_ROOT_ELEMENT_NAME = "bcd_export";

  /**
   * The file element's "name" attribute is the first half of each BcdAsciiUpload.properties key.
   * It is kept for the whole parse, so fields before any bcdfile element look up with a null name.
   */
  public static final String BCD_FILE_ELEMENT_NAME = "bcdfile";
  /**
   * Same attribute name as the field name, so both elements read "name".
   */
  public static final String BCD_FILE_NAME_ATTRIBUTE_NAME = "name";

  public static final String BCD_RECORD_ELEMENT_NAME = "record";
  /**
   * BcdRecord sets this when built from a key and turns a missing value into "".
   */
  public static final String BCD_RECORD_KEY_ATTRIBUTE_NAME = "id";

  public static final String BCD_FIELD_ELEMENT_NAME = "field";
  /**
   * Matched case-insensitively against the requested name in every BcdRecord lookup.
   */
  public static final String BCD_FIELD_NAME_ATTRIBUTE_NAME = "name";
  /**
   * Holds "true" or "false" as text. A missing or other value counts as single-valued when read
   * with Boolean.valueOf.
   */
  public static final String BCD_FIELD_MV_ATTRIBUTE_NAME = "multiple";

  /**
   * The ASCII upload handler ignores this element and writes only its text.
   */
  public static final String BCD_VALUE_ELEMENT_NAME = "value";
  /**
   * 1-based position. BcdRecord never writes a value below 1 and appends at the highest position
   * plus one.
   */
  public static final String BCD_VALUE_POS_ATTRIBUTE_NAME = "pos";

  /**
   * Default namespace for documents built with these names. The handlers here match on local name
   * only.
   */
  public static final String BCD_EXPORT_DEFAULT_NAMESPACE_URI = "http://www.bcd-export.example/";
}
