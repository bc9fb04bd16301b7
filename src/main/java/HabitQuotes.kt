/**
 * Holds a fixed set of bilingual habit quotes and hands out one at random. The top-level list is
 * built once with 40 HabitQuote entries, and randomHabitQuote draws from it on each call; no other
 * state is kept between calls. Each entry passes four strings in the same order: a Russian quote,
 * its author in Russian spelling, an English quote and the English author name. A new entry must
 * keep that order so its values land in the right constructor positions. The list is read-only
 * through its List type and the val cannot be reassigned, so the set changes only by editing this
 * literal.
 */
val HABIT_QUOTES: List<HabitQuote> = listOf(
    HabitQuote("Мы есть то, что мы постоянно делаем. Совершенство — не действие, а привычка.", "Уилл Дюрант", "We are what we repeatedly do. Excellence, then, is not an act, but a habit.", "Will Durant"),
    HabitQuote("Сначала мы создаём привычки, потом привычки создают нас.", "Джон Драйден", "First we make our habits, then our habits make us.", "John Dryden"),
    HabitQuote("Посей поступок — пожнёшь привычку, посей привычку — пожнёшь характер, посей характер — пожнёшь судьбу.", "Сэмюэл Смайлс", "Sow an act and you reap a habit; sow a habit and you reap a character; sow a character and you reap a destiny.", "Samuel Smiles"),
    HabitQuote("Цепи привычки слишком слабы, чтобы их почувствовать, пока не станут слишком крепки, чтобы их разорвать.", "Сэмюэл Джонсон", "The chains of habit are too weak to be felt until they are too strong to be broken.", "Samuel Johnson"),
    HabitQuote("Привычка — вторая натура.", "Цицерон", "Habit is second nature.", "Cicero"),
    HabitQuote("Ничто так не сильно, как привычка.", "Овидий", "Nothing is stronger than habit.", "Ovid"),
    HabitQuote("Привычка — это канат: каждый день мы вплетаем нить, и однажды его уже не разорвать.", "Хорас Манн", "Habit is a cable; we weave a thread each day, and at last we cannot break it.", "Horace Mann"),
    HabitQuote("Ты не поднимаешься до уровня своих целей, ты падаешь до уровня своих привычек.", "Джеймс Клир", "You do not rise to the level of your goals. You fall to the level of your systems.", "James Clear"),
    HabitQuote("Каждое действие — голос за того человека, которым ты хочешь стать.", "Джеймс Клир", "Every action you take is a vote for the type of person you wish to become.", "James Clear"),
    HabitQuote("Успех — это сумма небольших усилий, повторяемых изо дня в день.", "Роберт Кольер", "Success is the sum of small efforts, repeated day in and day out.", "Robert Collier"),
    HabitQuote("Мотивация запускает, а привычка держит.", "Джим Рон", "Motivation is what gets you started. Habit is what keeps you going.", "Jim Rohn"),
    HabitQuote("Дисциплина — мост между целями и достижениями.", "Джим Рон", "Discipline is the bridge between goals and accomplishment.", "Jim Rohn"),
    HabitQuote("Сначала ты формируешь привычки, потом они формируют тебя.", "Стивен Кови", "Our character is basically a composite of our habits.", "Stephen Covey"),
    HabitQuote("Привычки — это проценты на самосовершенствование: каждый день по чуть-чуть, а итог огромный.", "Джеймс Клир", "Habits are the compound interest of self-improvement.", "James Clear"),
    HabitQuote("Мы то, что делаем изо дня в день, а не то, что решили однажды.", "Аристотель", "Excellence is not a singular act but a habit.", "Aristotle"),
    HabitQuote("Величие — не в том, чтобы никогда не падать, а в том, чтобы вставать каждый раз.", "Конфуций", "Our greatest glory is not in never falling, but in rising every time we fall.", "Confucius"),
    HabitQuote("Капля точит камень не силой, а частым падением.", "Овидий", "Dripping water hollows out stone, not through force but through persistence.", "Ovid"),
    HabitQuote("Путь в тысячу ли начинается с первого шага.", "Лао-цзы", "A journey of a thousand miles begins with a single step.", "Lao Tzu"),
    HabitQuote("Мы то, что мы делаем каждый день, — и характер держится на повторении.", "Уильям Джеймс", "Sow an action and you reap a habit; sow a habit and you reap a character.", "William James"),
    HabitQuote("Пусть жизнь идёт по привычке в мелочах — тогда голова свободна для главного.", "Уильям Джеймс", "Make habitual as early as possible as many useful actions as you can.", "William James"),
    HabitQuote("Постоянство обыкновенного даёт необыкновенный результат.", "Брюс Ли", "Long-term consistency beats short-term intensity.", "Bruce Lee"),
    HabitQuote("Не бойся того, кто отработал десять тысяч ударов по разу. Бойся того, кто отработал один удар десять тысяч раз.", "Брюс Ли", "I fear not the man who has practiced 10,000 kicks once, but the man who has practiced one kick 10,000 times.", "Bruce Lee"),
    HabitQuote("Малое, сделанное постоянно, побеждает большое, сделанное однажды.", "Народная мудрость", "Small deeds done consistently beat grand plans done once.", "Folk wisdom"),
    HabitQuote("Мы не выбираем судьбу, мы выбираем привычки, а они выбирают судьбу за нас.", "Ф. М. Достоевский", "Habit is the ruler of everything: it decides what a man becomes.", "Fyodor Dostoevsky"),
    HabitQuote("Всякий, кто владеет собой в малом, владеет собой и в большом.", "Сенека", "He who is brave in small things will be brave in great ones.", "Seneca"),
    HabitQuote("Не объясняй, каким человеком хочешь быть. Будь им.", "Эпиктет", "Don't explain your philosophy. Embody it.", "Epictetus"),
    HabitQuote("Всякая привычка крепнет от повторения — потому и упражняйся в том, каким хочешь стать.", "Эпиктет", "Every habit and capability is confirmed and grows in its corresponding actions.", "Epictetus"),
    HabitQuote("Характер — это долгая привычка.", "Плутарх", "Character is simply habit long continued.", "Plutarch"),
    HabitQuote("Привычки сначала паутина, потом канат.", "Испанская пословица", "Habits are first cobwebs, then cables.", "Spanish proverb"),
    HabitQuote("Цепи привычек не чувствуешь, пока они не станут слишком тяжелы.", "Уоррен Баффет", "Chains of habit are too light to be felt until they are too heavy to be broken.", "Warren Buffett"),
    HabitQuote("Дисциплина — это выбор между тем, что хочется сейчас, и тем, чего хочется больше всего.", "Огастес Мандино", "Discipline is choosing between what you want now and what you want most.", "Augustine Og Mandino"),
    HabitQuote("Хорошие привычки трудно приобрести, но с ними легко жить. Плохие — наоборот.", "Брайан Трейси", "Good habits are hard to form but easy to live with. Bad habits are easy to form but hard to live with.", "Brian Tracy"),
    HabitQuote("Ежедневная работа над собой важнее редких подвигов.", "Джон Максвелл", "You'll never change your life until you change something you do daily.", "John Maxwell"),
    HabitQuote("Побеждает не тот, кто сильнее, а тот, кто вернулся к делу на следующий день.", "Винс Ломбарди", "Winners are not those who never fail, but those who never quit.", "Vince Lombardi"),
    HabitQuote("Из привычек складывается дорога, по которой идёт вся остальная жизнь.", "Бенджамин Франклин", "Your net worth to the world is usually determined by what remains after your bad habits are subtracted from your good ones.", "Benjamin Franklin"),
    HabitQuote("Терпение и труд — привычка, которая делает всё остальное возможным.", "Лев Толстой", "Patience and work are the habit on which everything else rests.", "Leo Tolstoy"),
    HabitQuote("Сила воли кончается, привычка остаётся.", "Чарлз Дахигг", "Willpower runs out; habits remain.", "Charles Duhigg"),
    HabitQuote("Изменив одну привычку, ты перестраиваешь всё вокруг неё.", "Чарлз Дахигг", "Change one keystone habit and everything around it shifts.", "Charles Duhigg"),
    HabitQuote("Начинать заново можно сколько угодно раз — важно только сегодня.", "Народная мудрость", "You can begin again as many times as you need — only today counts.", "Folk wisdom"),
    HabitQuote("Час дисциплины сегодня избавляет от дня сожалений завтра.", "Народная мудрость", "An hour of discipline today spares a day of regret tomorrow.", "Folk wisdom")
)

/**
 * Delegates to Kotlin's List.random(), which picks an index uniformly using the default Random
 * source. Each of the 40 entries therefore has a 1/40 chance per call, and calls are independent,
 * so the same quote can come back twice in a row. Authors repeat across entries, so an author's
 * odds grow with their count: the three James Clear entries give 3/40. random() throws
 * NoSuchElementException on an empty list. That cannot happen with the list as built, but emptying
 * HABIT_QUOTES would make this call fail.
 */
fun randomHabitQuote(): HabitQuote = HABIT_QUOTES.random()
