package com.sylatia.datasync;

@SuppressWarnings("ALL")
public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int dual_server_need_downloaded_table_names=0x7f030000;
        public static int dual_server_then_second_server_no_need_upload_table_names=0x7f030001;
        public static int main_server_sync_sql_template_download=0x7f030007;
        public static int main_server_sync_sql_template_download_other_product_flavor=0x7f030008;
        public static int second_server_sync_sql_template_download=0x7f030011;
        public static int second_server_sync_sql_template_download_other_product_flavor=0x7f030012;
    }

    public static final class integer {
        private integer() {}
        public static int main_server_sync_schema_version=0x7f090001;
        public static int second_server_sync_schema_version=0x7f090002;
    }

    public static final class string {
        private string() {}
        
        public static int error_down_data_of_none_net=0x7f0d0091;
        public static int error_of_exception_service=0x7f0d0096;
        public static int error_of_no_image_url=0x7f0d0097;
        public static int error_of_no_local_file=0x7f0d0098;
        public static int error_of_no_object_id=0x7f0d0099;
        public static int error_of_no_request_content=0x7f0d009a;
        public static int error_of_no_sd=0x7f0d009b;
        public static int error_of_no_service_response=0x7f0d009c;
        public static int error_of_no_wifi=0x7f0d009d;
        public static int error_of_none_request_content=0x7f0d009e;
        public static int error_upload_data_of_none_net=0x7f0d009f;
        public static int error_upload_image_of_none_net=0x7f0d00a0;
        public static int get_db_table=0x7f0d011f;
        public static int get_meta_data_count_by_table_name=0x7f0d0125;
        public static int get_sync_object_sql_table_name_all=0x7f0d012d;
        public static int get_sync_object_sql_table_name_by_code=0x7f0d012e;
        public static int get_sync_table=0x7f0d012f;
        public static int info_sync_error=0x7f0d0439;
        public static int info_sync_finished=0x7f0d043a;
        public static int main_server_sync_schema_file_name=0x7f0d0783;
        public static int second_server_sync_schema_file_name=0x7f0d0c61;
        public static int sql_check_data_all_sync_task=0x7f0d0c6e;
        public static int sql_check_data_unUpload_task=0x7f0d0c6f;
        public static int sql_check_upload_image_task=0x7f0d0c73;
        public static int sql_get_count_down_tables=0x7f0d0cc1;
        public static int sql_get_gps_collect_list=0x7f0d0cf3;
        public static int sql_get_image_upload_info_by_task_id=0x7f0d0cfc;
        public static int sql_get_task_detail_by_id=0x7f0d0d44;
        public static int sql_getLesseeCMValue=0x7f0d0c96;
        public static int sql_sync_init_insert=0x7f0d0d62;
        public static int sync_service_exception_of_error_export_import=0x7f0d0d92;
        public static int sync_service_exception_of_error_file_fail=0x7f0d0d93;
        public static int sync_service_exception_of_fail=0x7f0d0d94;
        public static int sync_service_requesting_exception_of=0x7f0d0d95;
        public static int sync_upload_messagerecipient=0x7f0d0d96;
        public static int sync_upload_messagerecipient_by_type=0x7f0d0d97;
        public static int update_messagerecipient=0x7f0d0e38;
        public static int update_sync_table_time=0x7f0d0e39;
    }
}
