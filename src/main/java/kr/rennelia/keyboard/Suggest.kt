/*
 * Suggests up to twelve emojis for the last typed word by scoring two sources into one map. The
 * built-in keyword table DICT is parsed into entries when the object is first used. The CLDR token
 * index is filled only by load(), so until it runs, only keyword matches produce results.
 * suggest() keeps the highest score seen for each emoji, then sorts by score; keyword hits score
 * 1000 plus the match length, and CLDR hits score by match type plus a bonus for specific tokens.
 */
package kr.rennelia.keyboard

import android.content.Context
import android.graphics.Paint

/**
 * 연관 제안 — 마지막 단어에 반응하는 단순 키워드 맵.
 * "사랑해" → "사랑" 매칭 → "❤️" 추천.
 */
object Suggest {

    private class Entry(val words: List<String>, val emojis: List<String>)

    /**
     * Each line is split at its first colon into lowercased keywords on the left and emojis on the
     * right, and blank lines without a colon are dropped. A keyword that appears on two lines,
     * such as 생일, yields two separate entries.
     */
    private val entries: List<Entry> = DICT.lines()
        .filter { it.contains(':') }
        .map { line ->
            val (left, right) = line.split(':', limit = 2)
            Entry(
                left.trim().split(' ').filter { it.isNotEmpty() }.map { it.lowercase() },
                right.trim().split(' ').filter { it.isNotEmpty() },
            )
        }

    // CLDR 이모지 사전: 토큰 → 이모지 인덱스 목록
    @Volatile private var cldrWords = arrayOf<String>()
    /**
     * Parallel to cldrWords: cldrHits[i] lists indices into cldrEmoji for token cldrWords[i].
     */
    @Volatile private var cldrHits = arrayOf<IntArray>()
    @Volatile private var cldrEmoji = arrayOf<String>()

    /** asset(이모지\t토큰...)을 1회 로드. 글리프가 있는 이모지만 채택. */
    fun load(ctx: Context) {
        // A load that kept no lines leaves cldrWords empty, so the next call reads the asset
        // again.
        if (cldrWords.isNotEmpty()) return
        val paint = Paint()
        val emojis = ArrayList<String>()
        val words = HashMap<String, MutableList<Int>>()
        ctx.assets.open("cldr.tsv").bufferedReader().useLines { lines ->
            for (line in lines) {
                val tab = line.indexOf('\t')
                if (tab < 0) continue
                val e = line.substring(0, tab)
                // Emojis the default Paint cannot draw get no index, so their tokens never point
                // at them.
                if (!paint.hasGlyph(e)) continue            // 글리프 없는 이모지 제외
                val idx = emojis.size
                emojis.add(e)
                for (w in line.substring(tab + 1).split(' ')) {
                    words.getOrPut(w) { ArrayList() }.add(idx)
                }
            }
        }
        cldrEmoji = emojis.toTypedArray()
        val keys = words.keys.toTypedArray()
        // cldrWords is published last and suggest() reads it first. Because the fields are
        // volatile, a reader that sees the new tokens also sees the matching hits and emoji
        // arrays.
        cldrHits = Array(keys.size) { words[keys[it]]!!.toIntArray() }
        cldrWords = keys
    }

    // 한 글자 조사 — 붙은 단어에서도 키워드 인식용
    private const val JOSA = "가이는은를을도야랑아와과의에"

    // 단어 끝에서 떼어 볼 조사 후보
    private val JOSA2 = listOf("에서", "에게", "한테", "으로", "이랑", "까지", "부터", "처럼", "보다", "하고")

    /**
     * Keys of two or more characters match anywhere in the word. A one-character key matches only
     * the bare word or that character plus one particle, so "곰이" hits 곰 but "곰돌" does not.
     */
    private fun hit(w: String, k: String) = if (k.length >= 2) w.contains(k) else
        w == k || (w.length == 2 && w[0] == k[0] && JOSA.contains(w[1]))   // 한 글자 키는 단독 또는 조사 붙은 두 글자만

    fun suggest(word: String): List<String> {
        val w = word.trim().lowercase()
        if (w.isEmpty() || !w.last().isLetter()) return emptyList()  // 글자로 끝나지 않으면 제안 없음
        // 키워드 매칭: 맞은 키워드 중 가장 긴 길이로 점수
        val scores = LinkedHashMap<String, Int>()
        for (e in entries) {
            // The longest matching keyword sets the score; "사랑해요" hits 사랑 and 사랑해, giving 1003 for
            // every emoji on that line.
            val s = e.words.filter { hit(w, it) }.maxOfOrNull { it.length } ?: continue
            for (em in e.emojis) suggestPut(scores, em, 1000 + s)
        }
        // CLDR: 입력 단어와 조사를 뗀 형태(bases)로 토큰 매칭
        val bases = mutableSetOf(w)
        // For "고양이랑" this adds "고양이", and the 이랑 rule below adds "고양".
        if (w.length >= 3 && w.last() in JOSA) bases.add(w.dropLast(1))
        for (jo in JOSA2) if (w.length > jo.length + 1 && w.endsWith(jo)) bases.add(w.dropLast(jo.length))
        val cldrWords = cldrWords
        val cldrHits = cldrHits
        val cldrEmoji = cldrEmoji
        for (i in cldrWords.indices) {
            val name = cldrWords[i]
            // Tiers are an exact base at 500+length, a token of two or more characters inside a
            // base at 10×length+300, and a completion of the typed prefix at 100 minus the extra
            // letters. For example, "butter" gives "butterfly" a score of 97.
            val s = if (name in bases) 500 + name.length   // 정확 일치: 글자수 가점
                    else if (name.length >= 2 && bases.any { it.contains(name) }) name.length * 10 + 300  // 합성어 포함
                    else if (w.length >= 2 && name.length > w.length && name.startsWith(w) && !name.contains(' ')) 100 - (name.length - w.length)  // 미완성 단어 접두: 짧은 완성이 먼저, 공백 없는 1단어만
                    else continue
            // A token shared by 20 or more emojis adds 0, and a token with a single emoji adds 19.
            val prior = 20 - cldrHits[i].size.coerceAtMost(20)   // 토큰 적은 구체 이모지 우선, score가 지배
            for (j in cldrHits[i]) suggestPut(scores, cldrEmoji[j], s + prior)
        }
        // The sort is stable, so emojis with equal scores keep their first-insertion order.
        return scores.entries.sortedByDescending { it.value }.map { it.key }.take(12)
    }

    private fun suggestPut(m: LinkedHashMap<String, Int>, e: String, score: Int) {
        // An emoji hit by several keywords or tokens keeps only its best score.
        if ((m[e] ?: -1) < score) m[e] = score
    }

    /**
     * Each line holds space-separated keywords, a colon, then space-separated emojis, so "new
     * year" becomes two keywords.
     */
    private const val DICT = """
강아지 개 멍멍이 댕댕이 퍼피 dog puppy : 🐶 🐕 🦮 🐩 🐾
고양이 냥이 야옹 냥 cat kitty : 🐱 🐈 😺 😻 🐾
토끼 rabbit bunny : 🐰 🐇
곰 곰돌이 bear : 🐻 🧸
판다 panda : 🐼
여우 fox : 🦊
호랑이 tiger : 🐯 🐅
사자 lion : 🦁
돼지 pig : 🐷 🐖
원숭이 monkey : 🐵 🙈
닭 병아리 chicken : 🐔 🐤
펭귄 penguin : 🐧
새 bird : 🐦 🕊️
물고기 생선 fish : 🐟 🐠
고래 whale : 🐳 🐋
돌고래 dolphin : 🐬
거북이 turtle : 🐢
뱀 snake : 🐍
나비 butterfly : 🦋
벌 꿀벌 bee : 🐝 🍯
사랑 좋아해 사랑해 러브 love : ❤️ 🥰 😍 💕 💘
하트 heart : ❤️ 💖 💗 💓 🤍
좋아 좋다 굿 good nice : 👍 😊 👌 🙆
최고 짱 대박 best : 👍 💯 🔥 🤩 🏆
싫어 별로 bad : 👎 😒 🙅
고마워 고맙 감사 땡큐 thanks thank : 🙏 😊 💕 🥰
미안 죄송 sorry : 🙏 😢 🥺 🙇
축하 생일 congrat birthday : 🎉 🎂 🥳 🎁 🎊
생일 : 🎂 🎁 🥳 🎈
웃겨 웃기 ㅋㅋ ㅎㅎ lol 개웃 : 😂 🤣 😆 😹
슬퍼 슬프 우울 눈물 sad : 😢 😭 🥺 😞 💧
화나 화남 짜증 빡 angry : 😡 😠 🤬 💢
놀라 깜짝 헐 대박 wow : 😲 😱 😮 🤯
졸려 잠 피곤 자야 잘자 sleep tired : 😴 💤 🥱 🛌
배고파 배고 밥 식사 hungry : 🍚 🍽️ 😋 🤤
맛있 냠냠 yummy : 😋 🤤 👍
커피 카페 아아 라떼 coffee : ☕ 🧋
술 맥주 소주 한잔 beer : 🍺 🍻 🥂 🍶
와인 wine : 🍷 🥂
치킨 : 🍗 🐔 🍺
피자 pizza : 🍕
햄버거 버거 burger : 🍔 🍟
라면 국수 짜장 noodle : 🍜 🍝
초밥 스시 sushi : 🍣 🍱
케이크 cake : 🍰 🎂
빵 bread : 🍞 🥐 🥖
과일 사과 apple : 🍎 🍏
딸기 strawberry : 🍓
수박 watermelon : 🍉
아이스크림 ice : 🍦 🍨
돈 월급 용돈 money : 💰 💸 💵 🤑
공부 시험 과제 study exam : 📚 📝 ✏️ 🔥 😵
책 book : 📚 📖
학교 school : 🏫 🎒
병원 의사 doctor hospital : 🏥 👨‍⚕️ 🩺
약 아파 감기 sick : 💊 🤒 😷 🤧
운동 헬스 gym workout : 💪 🏋️ 🔥
달리기 러닝 run : 🏃 👟
축구 soccer football : ⚽
농구 basketball : 🏀
야구 baseball : ⚾
게임 game : 🎮 🕹️
음악 노래 music song : 🎵 🎶 🎧 🎤
영화 movie : 🎬 🍿
사진 카메라 photo : 📷 📸
여행 travel trip : ✈️ 🧳 🌏 🏖️
비행기 airplane : ✈️ 🛫
바다 해변 beach sea : 🌊 🏖️ 🐚
산 등산 mountain : ⛰️ 🏔️ 🥾
집 home house : 🏠 🏡
차 자동차 운전 car : 🚗 🚙
버스 bus : 🚌
지하철 기차 train : 🚇 🚄
비 우산 rain : 🌧️ ☔ 💧
눈 겨울 snow : ❄️ ☃️ ⛄
더워 더위 여름 hot : 🥵 ☀️ 🔥
추워 추위 cold : 🥶 ❄️
해 날씨 맑음 sun : ☀️ 🌤️ 😎
달 밤 moon night : 🌙 🌛 ✨
별 star : ⭐ 🌟 ✨
꽃 flower : 🌸 🌹 🌷 💐
불 fire 불타 : 🔥
크리스마스 성탄 christmas : 🎄 🎅 🎁
새해 new year : 🎉 🎆 🧧
파이팅 화이팅 힘내 fighting : 💪 🔥 👊 😤
안녕 hi hello bye : 👋 😊
굿모닝 아침 morning : 🌞 ☀️ ☕
축구 : ⚽
시간 time : ⏰ ⌛
전화 phone call : 📞 📱
선물 gift : 🎁
파티 party : 🥳 🎉 🎊
결혼 wedding : 💍 👰 🤵
아기 baby : 👶 🍼
친구 friend : 👫 🤝 😊
엄마 mom : 👩 💕
아빠 dad : 👨 💕
ok 오케이 알겠 넹 넵 : 👌 🙆 👍
진짜 레알 real : 😳 💯
생각 고민 think : 🤔 💭
비밀 secret : 🤫 🔒
급해 긴급 urgent : 🚨 ⏰ 😱
"""
}
