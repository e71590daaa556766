/*
 * Turns a numeric error value, passed as a Long, into a short "Cn" code string and a user-facing
 * message. getErrorCode matches the number against a fixed table of exact constants and builds a
 * new ErrorData for the match. Where the entry has no text of its own, it fills in a generic
 * message that carries the number. Callers can then classify the result with isPreviewEndError,
 * which tests the code string rather than the original number. Nothing is stored between calls, so
 * the order of calls does not matter.
 */
package com.fensatra.musicshow.player

/**
 * A singleton with no fields that only groups the lookup, so callers write
 * DrmError.getErrorCode(value) without creating an instance.
 */
object DrmError {


    /**
     * Both fields are var because getErrorCode overwrites msg after choosing the entry. Each call
     * builds its own instance, so a caller that edits one result does not change what later
     * lookups return. As a data class, two results are equal when both code and msg match, for
     * example two lookups of the same number.
     */
    data class ErrorData(var code: String, var msg: String) {

        /**
         * Compares the code string, not the numeric input. In the table below, only 0x8000006L
         * yields "Cn11023", so that is the one input for which this returns true. A value that
         * falls to the else branch gets a decimal string as its code, which has no letters and can
         * never match.
         */
        fun isPreviewEndError(): Boolean {
            return code == "Cn11023"
        }
    }

    /**
     * Gets its result in two steps. A when expression picks the entry for the exact value, then an
     * empty message is replaced by a fallback that includes the number. The returned object always
     * has a non-empty msg. Its code is either a "Cn" string from the table or, for any unlisted
     * value, the value written in decimal.
     */
    fun getErrorCode(code: Long): ErrorData {
        // Each branch is an exact equality test, and the first match wins. No bits are masked or
        // shifted, so a value with any extra bit set does not reach a nearby entry; it falls to
        // else. For example, 255 is not listed, so it gives code "255" and an empty msg, which the
        // fallback then fills.
        var errorData = when (code) {
            // In each entry that has text, the message repeats its Cn code in parentheses, as
            // "(Cn13054)" does here. The code argument and the text must be edited together, or
            // the code string will disagree with the message the user sees.
            0x1000000L -> ErrorData("Cn13054", "[방송센터] 구매 이력을 읽어오는 중 장애가 발생 하였습니다.(Cn13054)\n고객센터 : 114")
            0x1000001L -> ErrorData("Cn11019", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행 해 주십시오.(Cn11019)\n고객센터 : 114")
            0x1000002L -> ErrorData("Cn11018", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행 해 주십시오.(Cn11018)\n고객센터 : 114")
            0x1000003L -> ErrorData("Cn11017", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행 해 주십시오.(Cn11017)\n고객센터 : 114")
            0x1000004L -> ErrorData("Cn11021", "[방송센터] 데이터 전송 및 수신에 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행 해 주십시오.(Cn11021)\n고객센터 : 114")
            0x1000005L -> ErrorData("Cn11020", "[방송센터] 데이터 전송 및 수신에 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행 해 주십시오.(Cn11020)\n고객센터 : 114")
            0x1000006L -> ErrorData("Cn11022", "[방송센터] 데이터 전송 및 수신에 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행 해 주십시오.(Cn11022)\n고객센터 : 114")
            0x2000000L -> ErrorData("Cn13055", "[방송센터] 구매이력을 읽어오던 중 장애가 발생하였습니다.(Cn13055)\n고객 센터 : 114")
            // An empty message here does not reach the caller empty: the fallback after the when
            // replaces it. For instance, 0x2000001L is 33554433, so the result has code "Cn11012"
            // and a msg ending in "= 33554433". The number is printed in decimal, not in the hex
            // form used as the key.
            0x2000001L -> ErrorData("Cn11012", "")
            0x2000003L -> ErrorData("Cn14001", "[방송센터] 인증서를 확인할 수 없습니다.(Cn14001)\n고객 센터 : 114")
            0x3000001L -> ErrorData("Cn11016", "[방송센터] Protocol 관련 에러(Cn11016)\n고객 센터 : 114")
            0x3000002L -> ErrorData("Cn11015", "[방송센터] Protocol 관련 에러(Cn11015)\n고객 센터 : 114")
            0x3000003L -> ErrorData("Cn11014", "[방송센터] DATA 전송하는 중 에러가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11014)\n고객 센터 : 114")
            0x3000004L -> ErrorData("Cn15001", "")
            0x4000001L -> ErrorData("Cn11064", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11064)\n고객 센터 : 114")
            0x4000002L -> ErrorData("Cn11065", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11065)\n고객 센터 : 114")
            0x4000003L -> ErrorData("Cn11066", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11066)\n고객 센터 : 114")
            0x4000004L -> ErrorData("Cn11067", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11067)\n고객 센터 : 114")
            0x4000005L -> ErrorData("Cn11068", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11068)\n고객 센터 : 114")
            0x4000006L -> ErrorData("Cn14002", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn14002)\n고객 센터 : 114")
            0x4000007L -> ErrorData("Cn11069", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11069)\n고객 센터 : 114")
            0x4000008L -> ErrorData("Cn11070", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11070)\n고객 센터 : 114")
            0x4000009L -> ErrorData("Cn11071", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11071)\n고객 센터 : 114")
            0x400000AL -> ErrorData("Cn11072", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11072)\n고객 센터 : 114")
            0x400000BL -> ErrorData("Cn11073", "[방송센터] 파일을 읽어오던 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11073)\n고객 센터 : 114")
            0x400000CL -> ErrorData("Cn11093", "[방송센터] VOD 라이선스 인증하는데 에러가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11093)\n고객 센터 : 114")
            0x400000DL -> ErrorData("Cn11094", "[방송센터] VOD 라이선스 오류가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11094)\n고객 센터 : 114")
            0x400000EL -> ErrorData("Cn11095", "[방송센터] VOD 라이선스에 일시적인 문제가  발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11095)\n고객 센터 : 114")
            0x4000010L -> ErrorData("Cn11096", "[방송센터] 저장공간이 부족합니다.\n불필요한 파일을 삭제해 주십시오.(Cn11096)\n고객 센터 : 114")
            0x4000011L -> ErrorData("Cn11097", "[방송센터] VOD 라이선스에 일시적인 문제가  발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11097)\n고객 센터 : 114")
            0x4000012L -> ErrorData("Cn11098", "[방송센터] VOD 라이선스에 일시적인 문제가  발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11098)\n고객 센터 : 114")
            0x4000013L -> ErrorData("Cn15002", "")
            0x4000021L -> ErrorData("Cn15003", "")
            0x4000022L -> ErrorData("Cn15004", "")
            0x4001001L -> ErrorData("Cn15005", "")
            0x4001002L -> ErrorData("Cn15006", "")
            0x4001003L -> ErrorData("Cn15007", "")
            0x4001004L -> ErrorData("Cn15008", "")
            0x4001005L -> ErrorData("Cn15009", "")
            0x4001006L -> ErrorData("Cn15010", "")
            0x4001007L -> ErrorData("Cn15011", "")
            0x4001008L -> ErrorData("Cn15012", "")
            0x4001009L -> ErrorData("Cn15013", "")
            0x400100AL -> ErrorData("Cn15014", "")
            0x5000001L -> ErrorData("Cn11004", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11004)\n고객 센터 : 114")
            0x5000002L -> ErrorData("Cn11007", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11007)\n고객 센터 : 114")
            0x5000003L -> ErrorData("Cn11006", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11006)\n고객 센터 : 114")
            0x5000004L -> ErrorData("Cn11002", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11002)\n고객 센터 : 114")
            0x5000005L -> ErrorData("Cn11025", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11025)\n고객 센터 : 114")
            0x5000006L -> ErrorData("Cn11026", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11026)\n고객 센터 : 114")
            0x5000007L -> ErrorData("Cn11005", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11005)\n고객 센터 : 114")
            0x5000008L -> ErrorData("Cn11001", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11001)\n고객 센터 : 114")
            0x5000009L -> ErrorData("Cn11003", "[방송센터] 고객 인증을 하던 중 문제가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11003)\n고객 센터 : 114")
            0x500000AL -> ErrorData("Cn14003", "[방송센터] CARM Agent 관련 에러(Cn14003)\n고객 센터 : 114")
            0x6000001L -> ErrorData("Cn11028", "[방송센터] 서버와의 통신 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11028)\n고객 센터 : 114")
            0x6000002L -> ErrorData("Cn11029", "[방송센터] 서버와의 통신 중 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11029)\n고객 센터 : 114")
            0x6000003L -> ErrorData("Cn11027", "[방송센터] Update가 필요합니다.(Cn11027)\n고객 센터 : 114")
            0x6000004L -> ErrorData("Cn14004", "")
            0x6000005L -> ErrorData("Cn14005", "")
            0x6000006L -> ErrorData("", "")
            0x6000007L -> ErrorData("Cn11024", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11024)\n고객 센터 : 114")
            0x6000008L -> ErrorData("Cn14006", "")
            0x6000009L -> ErrorData("Cn14007", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn14007)\n고객 센터 : 114")
            0x600000AL -> ErrorData("Cn14008", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn14008)\n고객 센터 : 114")
            0x600000BL -> ErrorData("Cn11058", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11058)\n고객 센터 : 114")
            0x600000CL -> ErrorData("Cn11087", "[방송센터] 일시적인 접속 장애가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11087)\n고객 센터 : 114")
            0x600000DL -> ErrorData("Cn11090", "[방송센터] 사용 중지 디바이스(Cn11090)\n고객 센터 : 114")
            0x7000001L -> ErrorData("Cn15016", "")
            0x7000002L -> ErrorData("Cn15017", "")
            0x7000003L -> ErrorData("Cn15018", "")
            0x7000004L -> ErrorData("Cn15019", "")
            0x7000005L -> ErrorData("Cn15020", "")
            0x7000006L -> ErrorData("Cn14009", "[방송센터] 사용 불가한 CW(Cn14009)\n고객 센터 : 114")
            0x7000007L -> ErrorData("Cn14010", "[방송센터] 사용 불가한 SK(Cn14010)\n고객 센터 : 114")
            0x7000008L -> ErrorData("Cn14016", "[방송센터] ECM 관련 에러(Cn14016)\n고객 센터 : 114")
            0x7000009L -> ErrorData("Cn14017", "[방송센터] ECM 관련 에러(Cn14017)\n고객 센터 : 114")
            0x700000AL -> ErrorData("Cn14018", "[방송센터] ECM 관련 에러(Cn14018)\n고객 센터 : 114")
            0x700000BL -> ErrorData("Cn14011", "[방송센터] 라이선스 관련 에러(Cn14011)\n고객 센터 : 114")
            0x8000001L -> ErrorData("Cn11013", "[방송센터] 권역 시청 권한 에러(Cn11013)\n고객 센터 : 114")
            0x8000003L -> ErrorData("Cn15021", "")
            0x8000004L -> ErrorData("Cn15022", "")
            0x8000005L -> ErrorData("Cn14012", "")
            // This is the entry that isPreviewEndError tests for. Renaming this code string, or
            // moving it to another number, changes which input that check reports as true.
            0x8000006L -> ErrorData("Cn11023", "[방송센터] 라이선스 관련 에러(Cn11023)\n고객 센터 : 114")
            0x8000007L -> ErrorData("Cn11108", "[방송센터] 파일 열기 에러(Cn11108)\n고객 센터 : 114")
            0x9000001L -> ErrorData("Cn11059", "")
            0x9000002L -> ErrorData("Cn11060", "")
            0x9000003L -> ErrorData("Cn11061", "")
            0x9000004L -> ErrorData("Cn11062", "")
            0x9000005L -> ErrorData("Cn11063", "")
            0x9000006L -> ErrorData("Cn14019", "")
            0x9000007L -> ErrorData("Cn14020", "")
            0x9000008L -> ErrorData("Cn14013", "")
            0xA000001L -> ErrorData("Cn14021", "")
            0xA000002L -> ErrorData("Cn14022", "")
            0xA000003L -> ErrorData("Cn14023", "")
            0xA000004L -> ErrorData("Cn14024", "")
            0xA000005L -> ErrorData("Cn14025", "")
            0xB000002L -> ErrorData("Cn15023", "")
            0xB000004L -> ErrorData("Cn15024", "")
            0xB000008L -> ErrorData("Cn15025", "")
            0xB000009L -> ErrorData("Cn15026", "")
            0xB00000AL -> ErrorData("Cn15027", "")
            0xB000010L -> ErrorData("Cn15028", "")
            // These keys are one hex digit longer than the group above and are separate values,
            // not variants of it. For example, 0x20000002L is 536870914, while 0x2000002L is
            // 33554434 and has its own entry further down. Only an exact match selects either one.
            0x20000002L -> ErrorData("Cn11035", "[방송센터] 서버와의 통신 중 장애가 발생하였습니다.\n고객센터로 문의바랍니다.(Cn11035)\n고객 센터 : 114")
            0x20000004L -> ErrorData("Cn12032", "[방송센터] 사용중지 상태입니다.\n재가입을 원하시면 고객센터로 문의바랍니다.(Cn12032)\n고객 센터 : 114")
            0x20000005L -> ErrorData("Cn12034", "[방송센터] 사용중지 상태입니다.\n재가입을 원하시면 고객센터로 문의바랍니다.(Cn12034)\n고객 센터 : 114")
            0x20000007L -> ErrorData("Cn13030", "[방송센터] 컨텐츠를 읽어오지 못했습니다.\n고객센터로 문의바랍니다.(Cn13030)\n고객 센터 : 114")
            0x2000000EL -> ErrorData("Cn12056", "[방송센터] 가입자 정보를 읽어오지 못했습니다.\n고객센터로 문의바랍니다.(Cn12056)\n고객 센터 : 114")
            0x2000000FL -> ErrorData("Cn12033", "[방송센터] 가입자 정보를 읽어오지 못했습니다.\n고객센터로 문의바랍니다.(Cn12033)\n고객 센터 : 114")
            0x20000010L -> ErrorData("Cn12031", "[방송센터] 가입자 정보를 읽어오지 못했습니다.\n고객센터로 문의바랍니다.(Cn12031)\n고객 센터 : 114")
            0x20000024L -> ErrorData("Cn11047", "[방송센터] 가입자 정보를 읽어오지 못했습니다.\n고객센터로 문의바랍니다.(Cn11047)\n고객 센터 : 114")
            0x20000026L -> ErrorData("Cn11036", "[방송센터] 디바이스 인증 실패했습니다.\n고객센터로 문의 바랍니다.(Cn11036)\n고객 센터 : 114")
            0x20000027L -> ErrorData("Cn11052", "[방송센터] 데이터 전송에 오류가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11052)\n고객 센터 : 114")
            0x20000028L -> ErrorData("Cn11051", "[방송센터] 데이터 전송에 오류가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11051)\n고객 센터 : 114")
            0x20000029L -> ErrorData("Cn11048", "[방송센터] 데이터 전송에 오류가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11048)\n고객 센터 : 114")
            0x20000030L -> ErrorData("Cn11049", "[방송센터] 데이터 전송에 오류가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11049)\n고객 센터 : 114")
            0x20000031L -> ErrorData("Cn11050", "[방송센터] 데이터 전송에 오류가 발생하였습니다.\n어플 종료 후 재실행해 주십시오.(Cn11050)\n고객 센터 : 114")
            0x20000036L -> ErrorData("Cn14014", "[방송센터] 암호화된 컨텐츠 정보가 존재하지 않습니다.\n고객센터로 문의 바랍니다.(Cn14014)\n고객 센터 : 114")
            0x20000037L -> ErrorData("Cn11045", "[방송센터] 컨텐츠 라이센스 가져올 수 없습니다.\n고객센터로 문의 바랍니다.(Cn11045)\n고객 센터 : 114")
            0x20000038L -> ErrorData("Cn11046", "[방송센터] 컨텐츠 라이센스가  만료되었습니다.\n고객센터로 문의 바랍니다.(Cn11046)\n고객 센터 : 114")
            0x20000039L -> ErrorData("Cn11044", "[방송센터] 시청 유료 기간 이전(Cn11044)\n고객 센터 : 114")
            0x20000040L -> ErrorData("Cn11043", "[방송센터] 시청 유효 기간 만료(Cn11043)\n고객 센터 : 114")
            0x20001501L -> ErrorData("Cn13039", "[방송센터] 컨텐츠 정보가 존재하지 않습니다.\n고객센터로 문의 바랍니다.(Cn13039)\n고객 센터 : 114")
            0x20001502L -> ErrorData("Cn13041", "[방송센터] 가입자 정보 존재하지 않습니다.\n고객센터로 문의 바랍니다.(Cn13041)\n고객 센터 : 114")
            0x20001503L -> ErrorData("Cn12042", "[방송센터] 가입자 정보 존재하지 않습니다.\n고객센터로 문의 바랍니다.(Cn12042)\n고객 센터 : 114")
            0x20001504L -> ErrorData("Cn13038", "[방송센터] 컨텐츠 정보가 존재하지 않습니다.\n고객센터로 문의 바랍니다.(Cn13038)\n고객 센터 : 114")
            0x20001505L -> ErrorData("Cn13040", "[방송센터] 컨텐츠 구매 이력을 확인할 수 없습니다.\n고객센터로 문의 바랍니다.(Cn13040)\n고객 센터 : 114")
            0x20001506L -> ErrorData("Cn13053", "[방송센터] 컨텐츠 구매 이력을 읽어오는 중 오류가 발생하였습니다.\n고객센터로 문의 바랍니다.(Cn13053)\n고객 센터 : 114")
            0x20020000L -> ErrorData("Cn14015", "[방송 센터] 라이선스 발급개수 초과(Cn14015)\n고객 센터 : 114")
            // These trailing entries sit after the larger keys, but their position does not affect
            // the lookup. None of their values appears earlier in the when, so the first-match
            // rule never shadows them. All of them have empty text, so each result comes back with
            // the fallback message containing the decimal number.
            0x2000002L -> ErrorData("Cn19001", "")
            0x8000002L -> ErrorData("Cn19002", "")
            0x9000009L -> ErrorData("Cn19003", "")
            0xB000001L -> ErrorData("Cn19004", "")
            0xB000003L -> ErrorData("Cn19005", "")
            0xB000005L -> ErrorData("Cn19006", "")
            0xB000006L -> ErrorData("Cn19007", "")
            0xB000007L -> ErrorData("Cn19008", "")
            0xB00000BL -> ErrorData("Cn19009", "")
            0xB00000DL -> ErrorData("Cn19010", "")
            0xB00000EL -> ErrorData("Cn19011", "")
            0xB00000FL -> ErrorData("Cn19012", "")
            0x30000001L -> ErrorData("Cn19013", "")
            0x30000002L -> ErrorData("Cn19014", "")
            0x30000003L -> ErrorData("Cn19015", "")
            -0x70000000L -> ErrorData("Cn19016", "")
            else -> ErrorData(code.toString(), "")
        }
        // Entries without their own text get a generic message carrying the raw code
        if (errorData.msg.isEmpty()) errorData.msg = "컨텐츠 저작권 오류 = $code"
        // The object returned here is the one built inside the when, possibly with msg replaced.
        // The caller owns it, and no other lookup holds a reference to it.
        return errorData
    }
}
